/*
 * Records school inventory in one of two modes, chosen from the role saved in shared preferences.
 * Sarpras or admin users see their own input history and can switch to a form that records stock
 * in good condition. Any other role gets a damage-report form with cascading location, item and
 * label dropdowns filled from server data. onCreate reads the user, toggles views and starts the
 * Retrofit requests, and their callbacks fill the dropdown adapters. In teacher mode,
 * allInventaris, labelsData and selectedLabelData carry the dropdown choices to simpanData, which
 * builds each field for the role and submits it.
 */
package com.example.manajemensekolah

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InventarisActivity : AppCompatActivity() {

    // --- VARIABEL DATA ---
    private lateinit var sharedPref: SharedPreferences
    /**
     * Stored lowercased, and every role check uses contains, so values such as "Sarpras" or
     * "admin_tu" also match.
     */
    private var userRole: String = ""
    /**
     * Used two ways: to filter the history list by id_guru and as the id_guru sent on save.
     */
    private var userId: String = ""
    /**
     * Full inventory list, loaded only in teacher mode; the location and item dropdowns are
     * derived from it.
     */
    private var allInventaris: List<InventarisData> = emptyList()
    /**
     * Labels for the most recently chosen location and item pair; each label fetch replaces the
     * list.
     */
    private var labelsData: List<LabelData> = emptyList()
    /**
     * Set only when a label is picked from the dropdown, and never cleared. simpanData compares it
     * with the label field's text, so a stale selection is rejected once that text changes or is
     * cleared.
     */
    private var selectedLabelData: LabelData? = null

    // --- VARIABEL UI ---
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSub: TextView
    /**
     * Shown only for sarpras or admin users, with fixed text.
     */
    private lateinit var tvLabelRincian: TextView // Teks penanda (Baik/Rusak)

    private lateinit var acLokasi: AutoCompleteTextView
    private lateinit var acNamaBarang: AutoCompleteTextView
    private lateinit var acLabel: AutoCompleteTextView

    private lateinit var etTahun: EditText
    private lateinit var etMerk: EditText
    private lateinit var etBahan: EditText
    private lateinit var spSatuan: Spinner
    private lateinit var spSumberDana: Spinner
    /**
     * Read only in sarpras mode. Blank or non-numeric input is sent as 0.
     */
    private lateinit var etBaik: EditText // Hanya untuk Sarpras
    private lateinit var etRusak: EditText

    // Container yang akan di-toggle visibilitasnya
    private lateinit var llSarprasFields: View // Field khusus Sarpras
    /**
     * llRusak is hidden in both modes.
     */
    private lateinit var llBaik: View         // Input Jumlah Baik
    private lateinit var llRusak: View        // Input Jumlah Rusak
    /**
     * Visible only for roles other than sarpras or admin.
     */
    private lateinit var llLabelField: View   // Input Khusus Guru

    private lateinit var btnSimpan: Button
    private lateinit var btnBack: ImageView
    /**
     * In sarpras mode, btnModeInput and btnBatal switch between history and form. Teacher mode
     * hides btnModeInput for good.
     */
    private lateinit var btnModeInput: Button
    private lateinit var btnBatal: Button

    private lateinit var cvInputForm: View

    // Container History
    private lateinit var llHistoryContainer: View
    private lateinit var llHistoryList: LinearLayout
    private lateinit var tvEmptyHistory: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventaris)

        // 1. INIT DATA USER
        sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // A missing USER_ROLE gives "", which contains neither keyword, so the user falls into the
        // teacher branch.
        userRole = sharedPref.getString("USER_ROLE", "")?.lowercase() ?: ""
        // Prefers USER_ID_GURU, then USER_ID, then "0". For example, if only USER_ID is stored as
        // "17", userId becomes "17".
        userId = sharedPref.getString("USER_ID_GURU", null) ?: (sharedPref.getString("USER_ID", "0") ?: "0")

        // 2. INIT VIEW
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        tvHeaderSub = findViewById(R.id.tvHeaderSub)
        tvLabelRincian = findViewById(R.id.tvLabelRincian)

        acLokasi = findViewById(R.id.acLokasi)
        acNamaBarang = findViewById(R.id.acNamaBarang)
        acLabel = findViewById(R.id.acLabel)

        etTahun = findViewById(R.id.etTahun)
        etMerk = findViewById(R.id.etMerk)
        etBahan = findViewById(R.id.etBahan)
        spSatuan = findViewById(R.id.spSatuan)
        spSumberDana = findViewById(R.id.spSumberDana)
        etBaik = findViewById(R.id.etBaik)
        etRusak = findViewById(R.id.etRusak)

        // View Container
        llBaik = findViewById(R.id.llBaik)
        llRusak = findViewById(R.id.llRusak)
        llLabelField = findViewById(R.id.llLabelField)

        btnSimpan = findViewById(R.id.btnSimpan)
        btnBack = findViewById(R.id.btnBack)
        llSarprasFields = findViewById(R.id.llSarprasFields)

        btnModeInput = findViewById(R.id.btnModeInput)
        btnBatal = findViewById(R.id.btnBatal)

        cvInputForm = findViewById(R.id.cvInputForm)
        llHistoryContainer = findViewById(R.id.llHistoryContainer)
        llHistoryList = findViewById(R.id.llHistoryList)
        tvEmptyHistory = findViewById(R.id.tvEmptyHistory)

        // 3. LOGIC MODE TAMPILAN (TEACHER VS SARPRAS)
        if (userRole.contains("sarpras") || userRole.contains("admin")) {
            // --- TAMPILAN SARPRAS ---
            tvHeaderTitle.text = "Inventaris"
            tvHeaderSub.text = "Riwayat input data inventaris"
            llSarprasFields.visibility = View.VISIBLE
            llLabelField.visibility = View.GONE

            // Hanya Input Jumlah BAIK
            llBaik.visibility = View.VISIBLE
            llRusak.visibility = View.GONE
            tvLabelRincian.visibility = View.VISIBLE
            tvLabelRincian.text = "Input Jumlah Barang Baik"

            // Master data and history are fetched in parallel, and neither depends on the other.
            showHistoryMode() // Default ke History
            loadMasterDataForSarpras()
            fetchHistoryData()

        } else {
            // --- TAMPILAN GURU ---
            tvHeaderTitle.text = "Laporan Kerusakan"
            tvHeaderSub.text = "Laporkan barang rusak sesuai label"
            llSarprasFields.visibility = View.GONE
            llLabelField.visibility = View.VISIBLE

            llBaik.visibility = View.GONE
            llRusak.visibility = View.GONE
            tvLabelRincian.visibility = View.GONE // Sembunyi label rincian

            btnModeInput.visibility = View.GONE
            // Teacher mode has no history view; the form is shown at once and stays visible.
            cvInputForm.visibility = View.VISIBLE // Langsung Form
            llHistoryContainer.visibility = View.GONE
            fetchInventarisDataForTeacher()
        }

        // Adapter Spinner (Manual)
        val adapterSumber = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrayOf("BOS", "BPOPP", "Komite", "Banpem", "Hibah"))
        adapterSumber.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSumberDana.adapter = adapterSumber

        // Entries are sent verbatim as the unit value, so any change here changes the stored data.
        val adapterSatuan = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrayOf("Buah", "Unit", "Set", "Examplaer"))
        adapterSatuan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSatuan.adapter = adapterSatuan

        // 4. LISTENERS
        btnBack.setOnClickListener { finish() }
        btnSimpan.setOnClickListener { simpanData() }

        // Tombol Ganti Mode (Sarpras)
        btnModeInput.setOnClickListener { showInputMode() }
        // Cancel only switches views. It does not refetch history.
        btnBatal.setOnClickListener { showHistoryMode() }

        // Setup AutoComplete Dropdown Behavior (Agar bisa dibuka walau belum ngetik)
        setupAutoCompleteBehavior(acLokasi)
        setupAutoCompleteBehavior(acNamaBarang)
        setupAutoCompleteBehavior(acLabel)
    }

    // --- FUNGSI BANTUAN UI ---

    private fun showHistoryMode() {
        btnModeInput.visibility = View.VISIBLE
        llHistoryContainer.visibility = View.VISIBLE

        cvInputForm.visibility = View.GONE
        btnBatal.visibility = View.GONE

        tvHeaderTitle.text = "Inventaris"
        tvHeaderSub.text = "Riwayat input data inventaris"
    }

    private fun showInputMode() {
        btnModeInput.visibility = View.GONE
        llHistoryContainer.visibility = View.GONE

        cvInputForm.visibility = View.VISIBLE
        btnBatal.visibility = View.VISIBLE

        tvHeaderTitle.text = "Input Inventaris"
        tvHeaderSub.text = "Manajemen stok barang baik"

        // Reset Form
        acLokasi.setText("")
        acNamaBarang.setText("")
        etMerk.setText("")
        etBahan.setText("")
        etTahun.setText("")
        // Starts at "0" to match the fallback that simpanData uses for empty input.
        etBaik.setText("0")
    }

    private fun setupAutoCompleteBehavior(ac: AutoCompleteTextView) {
        ac.threshold = 0
        // The null check is needed because adapters are attached later, inside network callbacks.
        // A tap before the response arrives does nothing.
        ac.setOnClickListener { if (ac.adapter != null) ac.showDropDown() }
        ac.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && ac.adapter != null) ac.showDropDown() }
    }

    // --- LOGIC SARPRAS ---
    private fun loadMasterDataForSarpras() {
        // Two independent requests fill the location and item suggestions. Failures are ignored
        // silently, which leaves both fields as free text with no suggestions.
        RetrofitClient.getInstance().getMasterRuang().enqueue(object : Callback<MasterRuangResponse> {
            override fun onResponse(call: Call<MasterRuangResponse>, response: Response<MasterRuangResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val list = response.body()?.data?.map { it.nama_ruang } ?: emptyList()
                    acLokasi.setAdapter(ArrayAdapter(this@InventarisActivity, android.R.layout.simple_dropdown_item_1line, list))
                }
            }
            override fun onFailure(call: Call<MasterRuangResponse>, t: Throwable) {}
        })
        RetrofitClient.getInstance().getMasterBarang().enqueue(object : Callback<MasterBarangResponse> {
            override fun onResponse(call: Call<MasterBarangResponse>, response: Response<MasterBarangResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val list = response.body()?.data?.map { it.nama_barang } ?: emptyList()
                    acNamaBarang.setAdapter(ArrayAdapter(this@InventarisActivity, android.R.layout.simple_dropdown_item_1line, list))
                }
            }
            override fun onFailure(call: Call<MasterBarangResponse>, t: Throwable) {}
        })
    }

    private fun fetchHistoryData() {
        // The list is cleared and a loading message shown before the request, so a refetch after
        // saving does not duplicate rows.
        tvEmptyHistory.text = "Memuat riwayat..."
        tvEmptyHistory.visibility = View.VISIBLE
        llHistoryList.removeAllViews()

        RetrofitClient.getInstance().getInventaris().enqueue(object : Callback<InventarisResponse> {
            override fun onResponse(call: Call<InventarisResponse>, response: Response<InventarisResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val allData = response.body()?.data ?: emptyList()

                    // Hanya data milik user yang sedang login yang akan ditampilkan
                    val myData = allData.filter { it.id_guru == userId }

                    if (myData.isEmpty()) {
                        tvEmptyHistory.text = "Belum ada riwayat input dari Anda"
                        tvEmptyHistory.visibility = View.VISIBLE
                    } else {
                        tvEmptyHistory.visibility = View.GONE
                        for (item in myData) {
                            addItemToHistory(item)
                        }
                    }
                } else {
                    // On an unsuccessful response or a false success flag, only the message
                    // changes, and the list stays empty.
                    tvEmptyHistory.text = "Gagal memuat riwayat"
                }
            }
            override fun onFailure(call: Call<InventarisResponse>, t: Throwable) {
                tvEmptyHistory.text = "Koneksi gagal"
            }
        })
    }

    private fun addItemToHistory(item: InventarisData) {
        val inflater = LayoutInflater.from(this)
        // The row is inflated with attachToRoot false so it takes the container's layout params.
        // It is attached explicitly by addView at the end.
        val itemView = inflater.inflate(R.layout.item_inventaris, llHistoryList, false)

        itemView.findViewById<TextView>(R.id.tvLokasi).text = "📍 ${item.lokasi}"
        itemView.findViewById<TextView>(R.id.tvNamaBarang).text = item.nama_barang
        // A null unit falls back to "Unit". For example, jumlah 5 with satuan null shows "5 Unit".
        itemView.findViewById<TextView>(R.id.tvJumlah).text = "${item.jumlah} ${item.satuan ?: "Unit"}"

        val tvKondisi = itemView.findViewById<TextView>(R.id.tvKondisi)
        tvKondisi.text = item.kondisi
        val cond = item.kondisi.lowercase()
        // The check ignores case. "Baik" and the sarpras default "Update" get a green badge, while
        // anything else, such as "Rusak: X", gets red.
        if (cond == "baik" || cond == "update") {
            tvKondisi.setBackgroundResource(R.drawable.bg_badge_green)
        } else {
            tvKondisi.setBackgroundResource(R.drawable.bg_badge_red)
        }

        val tahun = item.tahun_perolehan ?: "-"
        val sumber = item.sumber_dana ?: "-"
        itemView.findViewById<TextView>(R.id.tvTahunSumber).text = "Thn: $tahun | Dana: $sumber"
        itemView.findViewById<TextView>(R.id.tvMerk).text = "Merk: ${item.merk ?: "-"}"
        itemView.findViewById<TextView>(R.id.tvBahanSatuan).text = "Bahan: ${item.bahan ?: "-"}"

        llHistoryList.addView(itemView)
    }

    // --- LOGIC GURU ---
    private fun fetchInventarisDataForTeacher() {
        // Fetches the whole inventory, not only the user's records, because teacher mode needs
        // every location and item name.
        RetrofitClient.getInstance().getInventaris().enqueue(object : Callback<InventarisResponse> {
            override fun onResponse(call: Call<InventarisResponse>, response: Response<InventarisResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    allInventaris = response.body()?.data ?: emptyList()
                    setupTeacherDropdowns()
                }
            }
            override fun onFailure(call: Call<InventarisResponse>, t: Throwable) {
                Toast.makeText(this@InventarisActivity, "Gagal memuat data inventaris", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupTeacherDropdowns() {
        // Duplicate locations collapse to one entry and are sorted alphabetically. For example,
        // [B, A, B] becomes [A, B].
        val uniqueLokasi = allInventaris.map { it.lokasi }.distinct().sorted()
        acLokasi.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, uniqueLokasi))

        // Choosing a location clears both dependent fields and rebuilds the item list from records
        // at that exact location. For example, two "Kursi" rows in "Lab" give one "Kursi" entry.
        acLokasi.setOnItemClickListener { _, _, _, _ ->
            val selectedLokasi = acLokasi.text.toString()
            acNamaBarang.setText("")
            acLabel.setText("")

            val filteredBarang = allInventaris
                .filter { it.lokasi == selectedLokasi }
                .map { it.nama_barang }
                .distinct()
                .sorted()

            acNamaBarang.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, filteredBarang))
        }

        // Choosing an item asks the server for labels matching both the chosen location and the
        // chosen item.
        acNamaBarang.setOnItemClickListener { _, _, _, _ ->
            val selectedLokasi = acLokasi.text.toString()
            val selectedNamaBarang = acNamaBarang.text.toString()

            acLabel.setText("")
            // acLabel is cleared first, so the field is empty before the new labels arrive.
            fetchActualLabels(selectedLokasi, selectedNamaBarang)
        }
    }

    private fun fetchActualLabels(lokasi: String, namaBarang: String) {
        RetrofitClient.getInstance().getLabels(lokasi, namaBarang).enqueue(object : Callback<LabelsResponse> {
            override fun onResponse(call: Call<LabelsResponse>, response: Response<LabelsResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // If the request fails, labelsData and the label adapter keep the previous
                    // pair's labels.
                    labelsData = response.body()?.data ?: emptyList()
                    val labelsList = labelsData.map { it.label_full }

                    acLabel.setAdapter(ArrayAdapter(this@InventarisActivity, android.R.layout.simple_dropdown_item_1line, labelsList))

                    // The listener is registered again on every response, replacing the old one,
                    // so it always searches the current labelsData.
                    acLabel.setOnItemClickListener { _, _, position, _ ->
                        // Ambil item yang diklik
                        val selectedText = acLabel.adapter.getItem(position).toString()
                        // Cari data labelnya
                        selectedLabelData = labelsData.find { it.label_full == selectedText }
                    }
                }
            }
            override fun onFailure(call: Call<LabelsResponse>, t: Throwable) {
                Toast.makeText(this@InventarisActivity, "Gagal memuat label", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // --- SIMPAN DATA ---
    private fun simpanData() {
        val lokasi = acLokasi.text.toString().trim()
        val nama = acNamaBarang.text.toString().trim()
        val idGuru = userId

        // Stays empty in sarpras mode. Only teacher mode fills it from the chosen label.
        var idLabelFinal = ""

        var tahunFinal = etTahun.text.toString().trim().ifEmpty { "-" }
        var sumberFinal = spSumberDana.selectedItem?.toString() ?: "-"
        var merkFinal = etMerk.text.toString().trim().ifEmpty { "-" }
        var bahanFinal = etBahan.text.toString().trim().ifEmpty { "-" }
        var satuanFinal = spSatuan.selectedItem?.toString() ?: "-"

        // Defaults are the sarpras values. The teacher branch overwrites them.
        var jumlahBaik: String = "0"
        var jumlahRusak: String = "0"
        var totalJumlah: String = "0"
        var kondisi: String = "Update"
        var kirimWa: Int = 0

        if (userRole.contains("sarpras") || userRole.contains("admin")) {
            // --- MODE SARPRAS ---
            val vBaik = etBaik.text.toString().toIntOrNull() ?: 0
            jumlahBaik = vBaik.toString()
            jumlahRusak = "0"
            totalJumlah = vBaik.toString()
        } else {
            // --- MODE GURU ---
            if (acLabel.text.toString() != selectedLabelData?.label_full) {
                Toast.makeText(this, "Pilih Nomor Label Barang!", Toast.LENGTH_SHORT).show()
                return
            }

            // Isi data otomatis dari data Label
            tahunFinal = selectedLabelData?.tahun_perolehan ?: "-"
            sumberFinal = selectedLabelData?.sumber_dana ?: "-"
            merkFinal = selectedLabelData?.merk ?: "-"
            bahanFinal = selectedLabelData?.bahan ?: "-"
            satuanFinal = selectedLabelData?.satuan ?: "-"

            // Ambil ID asli dari Label
            idLabelFinal = selectedLabelData?.id_label?.toString() ?: ""

            // A damage report always sends good -1, damaged 1, total 0 and kirimWa 1.
            jumlahBaik = "-1"
            jumlahRusak = "1"
            totalJumlah = "0"
            // The condition embeds the label text. For example, label "A-01" gives "Rusak: A-01".
            kondisi = "Rusak: ${acLabel.text}"
            kirimWa = 1
        }

        // Location and item are required in both modes. In teacher mode this check runs after the
        // label check.
        if (lokasi.isNotEmpty() && nama.isNotEmpty()) {
            // The button is disabled while the request is in flight, to block repeated submits.
            // Both callbacks enable it again.
            btnSimpan.isEnabled = false
            btnSimpan.text = "Memproses..."

            // Arguments are positional, so their order must match the parameter order of
            // simpanInventarisLengkap.
            RetrofitClient.getInstance().simpanInventarisLengkap(
                lokasi, nama, tahunFinal, sumberFinal, totalJumlah, kondisi,
                idGuru, kirimWa, jumlahBaik, jumlahRusak, merkFinal, bahanFinal, satuanFinal,
                idLabelFinal
            ).enqueue(object : Callback<AbsenResponse> {
                override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                    btnSimpan.isEnabled = true
                    btnSimpan.text = "Simpan Data"

                    if (response.isSuccessful && response.body()?.success == true) {
                        Toast.makeText(this@InventarisActivity, response.body()?.message, Toast.LENGTH_LONG).show()

                        // After a successful sarpras save, the view returns to history and reloads
                        // it. A teacher report closes the screen.
                        if (userRole.contains("sarpras") || userRole.contains("admin")) {
                            showHistoryMode()
                            fetchHistoryData()
                        } else {
                            finish()
                        }
                    } else {
                        // When the HTTP call is unsuccessful, body() is null, so the message falls
                        // back to "Gagal Simpan".
                        Toast.makeText(this@InventarisActivity, response.body()?.message ?: "Gagal Simpan", Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                    btnSimpan.isEnabled = true
                    btnSimpan.text = "Simpan Data"
                    // Unlike a server rejection, a connection failure shows only a generic
                    // message, and the form keeps its input.
                    Toast.makeText(this@InventarisActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            Toast.makeText(this, "Lokasi dan Nama Barang wajib diisi!", Toast.LENGTH_SHORT).show()
        }
    }
}
