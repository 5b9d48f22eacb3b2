/*
 * Builds and submits one class journal entry for the user stored in the "USER_DATA" preferences.
 * On start it requests form data for that username, which fills the class header, the hour
 * spinner, the subject list filtered by class, and the teacher list. Choosing a KBM status fills
 * the method spinner, either from fixed lists for two special subjects or from a server request.
 * The save button checks the form and looks up subject and teacher ids. It only submits once
 * `loadFormData` has set `currentKelas`, `listMapelFiltered` and `listGuru`, which both steps
 * share.
 */
package com.example.manajemensekolah

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InputJurnalActivity : AppCompatActivity() {

    /**
     * Opened in `onCreate` before anything reads it, and used for the username and for
     * `USER_KELAS` when the server gives no class.
     */
    private lateinit var sharedPref: SharedPreferences
    private lateinit var tvKelasHeader: TextView
    private lateinit var spinnerJam: Spinner
    private lateinit var acMapel: AutoCompleteTextView
    private lateinit var acGuru: AutoCompleteTextView
    private lateinit var spinnerKbm: Spinner
    private lateinit var spinnerMetode: Spinner
    private lateinit var layoutMetode: LinearLayout
    private lateinit var btnSimpan: Button

    /**
     * Holds labels such as "Jam ke-3". `simpanJurnal` strips the prefix from the selected label to
     * get the hour number back.
     */
    private val listJam = mutableListOf<String>()
    private val listMapelAll = mutableListOf<MapelData>()
    /**
     * The subject dropdown shows this list, and `simpanJurnal` looks up the typed subject name
     * only here, not in `listMapelAll`.
     */
    private val listMapelFiltered = mutableListOf<MapelData>()
    private val listGuru = mutableListOf<GuruSimpleData>()
    /**
     * Stays empty until a form-data callback fills it, and `simpanJurnal` refuses to save while it
     * is empty.
     */
    private var currentKelas = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_jurnal)
        sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        setupToolbar()
        // Must run before `setupInteractions` and `loadFormData`, because both touch the
        // `lateinit` views, which throw if read before they are assigned.
        initViews()
        setupInteractions()
        loadFormData()
        btnSimpan.setOnClickListener { simpanJurnal() }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initViews() {
        tvKelasHeader = findViewById(R.id.tvKelasHeader)
        spinnerJam = findViewById(R.id.spinnerJam)
        acMapel = findViewById(R.id.acMapel)
        acGuru = findViewById(R.id.acGuru)
        spinnerKbm = findViewById(R.id.spinnerKbm)
        spinnerMetode = findViewById(R.id.spinnerMetode)
        layoutMetode = findViewById(R.id.layoutMetode)
        btnSimpan = findViewById(R.id.btnSimpan)
    }

    private fun setupInteractions() {
        // Setiap klik pada dropdown, langsung tampilkan daftarnya
        acMapel.setOnClickListener { acMapel.showDropDown() }
        acGuru.setOnClickListener { acGuru.showDropDown() }

        // With a threshold of 1, typing a single character already filters the suggestions.
        acMapel.threshold = 1
        acGuru.threshold = 1
        setupKbmSpinner()
    }

    private fun setupKbmSpinner() {
        // Index 0 is a placeholder. Indexes 1 and 2 map to "hadir" and "absen" here and again in
        // `simpanJurnal`, so reordering these options changes the status both places send.
        val options = arrayOf("Pilih Status...", "HADIR", "GURU ABSEN")
        val adapter = ArrayAdapter(this, R.layout.spinner_item_padding, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerKbm.adapter = adapter

        spinnerKbm.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    val status = if (position == 1) "hadir" else "absen"
                    // The subject text is read when the status is picked, so changing the subject
                    // afterwards does not rebuild the method list unless the status is selected
                    // again.
                    val mapelText = acMapel.text.toString().uppercase()

                    // Matching is by substring on uppercased text, so "Upacara Bendera" counts as
                    // UPACARA. "PEMBIASAAN PAGI" is tested first, so a name containing both
                    // phrases gets its list.
                    if (mapelText.contains("PEMBIASAAN PAGI")) {
                        val mList = listOf("Didampingi", "Tidak Didampingi")
                        val sel = if (position == 1) "Didampingi" else "Tidak Didampingi"
                        setMetodeOptions(mList, sel)
                    } else if (mapelText.contains("UPACARA")) {
                        // LOGIKA KHUSUS UPACARA
                        val mList = listOf("Membersamai", "Tidak Membersamai")
                        val sel = if (position == 1) "Membersamai" else "Tidak Membersamai"
                        setMetodeOptions(mList, sel)
                    } else {
                        // LOGIKA MAPEL UMUM: ambil daftar metode dari server
                        fetchMetode(status)
                    }
                } else {
                    // Choosing the placeholder only hides the method section and leaves the
                    // spinner's last adapter and selection in place.
                    layoutMetode.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadFormData() {
        // A missing username becomes an empty string, and the request is still sent with it.
        val username = sharedPref.getString("USER_USERNAME", "") ?: ""
        RetrofitClient.getInstance().getJurnalFormData(username).enqueue(object : Callback<JurnalFormDataResponse> {
            override fun onResponse(call: Call<JurnalFormDataResponse>, response: Response<JurnalFormDataResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!

                    // 1. KELAS
                    currentKelas = if (!data.user_kelas.isNullOrEmpty()) data.user_kelas else sharedPref.getString("USER_KELAS", "") ?: ""
                    // The "TIDAK TERDETEKSI" label is display text only, and `currentKelas` itself
                    // stays empty in that case.
                    tvKelasHeader.text = "KELAS: ${if (currentKelas.isEmpty()) "TIDAK TERDETEKSI" else currentKelas}"

                    // 2. JAM
                    listJam.clear()
                    data.jam?.forEach { listJam.add("Jam ke-${it.jam_ke}") }
                    // With no hours, the spinner gets a single "Data Jam Kosong" item so it is
                    // never blank. `simpanJurnal` rejects that item by checking for "Kosong".
                    val jamAdapter = ArrayAdapter(this@InputJurnalActivity, R.layout.spinner_item_padding, listJam.ifEmpty { listOf("Data Jam Kosong") })
                    spinnerJam.adapter = jamAdapter

                    // 3. MAPEL
                    listMapelAll.clear(); listMapelFiltered.clear()
                    data.mapel?.let { listMapelAll.addAll(it) }

                    val searchKelas = currentKelas.uppercase().trim()
                    if (searchKelas.isNotEmpty()) {
                        // The class is compared both exactly and with spaces and dashes removed.
                        // For example, class "X-IPA 1" normalizes to "XIPA1", and `daftar_kelas`
                        // "x ipa 1, XI IPA 2" splits into "X IPA 1", which also normalizes to
                        // "XIPA1" and matches.
                        val searchNormalized = searchKelas.replace(" ", "").replace("-", "")
                        listMapelFiltered.addAll(listMapelAll.filter { mapel ->
                            val rawDaftar = mapel.daftar_kelas?.uppercase() ?: ""
                            val daftarList = rawDaftar.split(",").map { it.trim() }
                            daftarList.any { item ->
                                val itemNormalized = item.replace(" ", "").replace("-", "")
                                item == searchKelas || itemNormalized == searchNormalized
                            }
                        })
                    }

                    // If no subject names this class, the list falls back first to subjects with a
                    // blank `daftar_kelas`, then to every subject.
                    if (listMapelFiltered.isEmpty()) {
                        listMapelFiltered.addAll(listMapelAll.filter { it.daftar_kelas.isNullOrBlank() })
                    }
                    if (listMapelFiltered.isEmpty()) listMapelFiltered.addAll(listMapelAll)

                    val mapelNames = listMapelFiltered.map { it.nama_mapel }
                    // Only names go into the adapter, so two subjects with the same name resolve
                    // to whichever comes first in `listMapelFiltered`.
                    acMapel.setAdapter(ArrayAdapter(this@InputJurnalActivity, android.R.layout.simple_dropdown_item_1line, mapelNames))

                    // 4. GURU
                    listGuru.clear()
                    data.guru?.let { listGuru.addAll(it) }
                    // Teachers are not filtered by class, and the list is empty if the response
                    // has no `guru`.
                    val guruNames = listGuru.map { it.nama_guru }
                    acGuru.setAdapter(ArrayAdapter(this@InputJurnalActivity, android.R.layout.simple_dropdown_item_1line, guruNames))
                } else {
                    // On an HTTP error, `currentKelas` and the lists keep their earlier values,
                    // which are empty on first load, so saving stays blocked.
                    Toast.makeText(this@InputJurnalActivity, "Gagal memuat data form: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<JurnalFormDataResponse>, t: Throwable) {
                // Jika permintaan gagal, ambil nama kelas dari data login tersimpan
                currentKelas = sharedPref.getString("USER_KELAS", "") ?: ""
                tvKelasHeader.text = "KELAS: ${if(currentKelas.isEmpty()) "KONEKSI GAGAL" else currentKelas}"
            }
        })
    }

    // Mengisi ulang pilihan Spinner Metode dan memilih nilai awal bila ada
    private fun setMetodeOptions(options: List<String>, autoSelectValue: String? = null) {
        layoutMetode.visibility = View.VISIBLE
        val adapter = ArrayAdapter(this@InputJurnalActivity, R.layout.spinner_item_padding, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerMetode.adapter = adapter
        if (autoSelectValue != null) {
            // A value missing from `options` leaves the spinner on its default first item.
            val index = options.indexOf(autoSelectValue)
            if (index != -1) spinnerMetode.setSelection(index)
        }
    }

    private fun fetchMetode(status: String) {
        // Server methods are shown without a preselected value. A `success` that is not true, or
        // an empty list, leaves the method section as it was, hidden or showing earlier options.
        RetrofitClient.getInstance().getMetode(status).enqueue(object : Callback<MetodeResponse> {
            override fun onResponse(call: Call<MetodeResponse>, response: Response<MetodeResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val methods = response.body()?.data ?: emptyList()
                    if (methods.isNotEmpty()) setMetodeOptions(methods)
                }
            }
            override fun onFailure(call: Call<MetodeResponse>, t: Throwable) {
                Toast.makeText(this@InputJurnalActivity, "Gagal memuat metode: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun simpanJurnal() {
        // The checks run in order: class, hour, status, then subject and teacher. The first
        // failing check shows a toast and returns.
        val finalKelas = currentKelas.trim()

        if (finalKelas.isEmpty() || finalKelas == "TIDAK TERDETEKSI") {
            Toast.makeText(this, "Kelas tidak terdeteksi. Silakan Login ulang.", Toast.LENGTH_LONG).show()
            return
        }

        var jamKe = ""
        if (spinnerJam.selectedItem != null) {
            // For example, "Jam ke-3" becomes "3".
            jamKe = spinnerJam.selectedItem.toString().replace("Jam ke-", "").trim()
        }

        if (jamKe == "" || jamKe.contains("Kosong")) {
            Toast.makeText(this, "Jam pelajaran harus dipilih", Toast.LENGTH_SHORT).show()
            return
        }

        if (spinnerKbm.selectedItemPosition == 0) {
            Toast.makeText(this, "Pilih status KBM terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }

        // Cari ID Mapel & Guru
        val selectedMapel = acMapel.text.toString()
        // This needs an exact, case-sensitive match to a name in the dropdown. Free-typed text
        // that is not in the list yields the "0" sentinel.
        val matchMapel = listMapelFiltered.find { it.nama_mapel == selectedMapel }
        val idMapel = matchMapel?.id_mapel ?: "0"

        val selectedGuru = acGuru.text.toString()
        val matchGuru = listGuru.find { it.nama_guru == selectedGuru }
        val idGuru = matchGuru?.id_guru ?: "0"

        // "0" marks a failed lookup, so an entry whose real id is "0" would also be rejected here.
        if (idMapel == "0" || idGuru == "0") {
            Toast.makeText(this, "Pilih Mata Pelajaran dan Guru dari daftar", Toast.LENGTH_SHORT).show()
            return
        }

        val kbm = if (spinnerKbm.selectedItemPosition == 1) "hadir" else "absen"
        // This reads the spinner even when its layout is hidden, and gives an empty string only if
        // no adapter was ever set.
        val metodeDetail = spinnerMetode.selectedItem?.toString() ?: ""
        val username = sharedPref.getString("USER_USERNAME", "") ?: ""

        // Disabling the button stops repeat taps while the request is pending. Both callbacks
        // enable it again.
        btnSimpan.isEnabled = false

        RetrofitClient.getInstance().simpanJurnal(
            jamKe = jamKe,
            idMapel = idMapel,
            idGuru = idGuru,
            kbm = kbm,
            metodeDetail = metodeDetail,
            username = username,
            kelas = finalKelas
        ).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                btnSimpan.isEnabled = true
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    Toast.makeText(this@InputJurnalActivity, body.message, Toast.LENGTH_SHORT).show()
                    // The server message is shown either way, and the screen closes only when
                    // `success` is true.
                    if (body.success) finish()
                } else {
                    Toast.makeText(this@InputJurnalActivity, "Gagal menyimpan jurnal", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                btnSimpan.isEnabled = true
                Toast.makeText(this@InputJurnalActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
