/*
 * Records one student's attendance status for today and lists today's attendance history for all
 * students. onCreate reads the user's ids and role from shared preferences and hides the input
 * card unless the role is admin or tatib. It then fetches the student list into the dropdown,
 * while onResume fetches today's history into recentInputs, which the RecyclerView shows. Saving
 * resolves the chosen name to an id, checks the teacher id, the status and duplicates against
 * recentInputs, then posts the record. On success it reloads the history and clears the form;
 * every network call is an asynchronous Retrofit callback that updates these fields when it
 * completes.
 */
package com.example.manajemensekolah

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InputKehadiranActivity : AppCompatActivity() {

    private lateinit var autoCompleteSiswa: AutoCompleteTextView
    private lateinit var rgStatus: RadioGroup
    private lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button
    private lateinit var btnBack: View
    private lateinit var rvRecent: RecyclerView
    private lateinit var inputCard: CardView
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSub: TextView

    private var idGuru: String = ""

    /**
     * Set by a dropdown pick, re-resolved from the typed text in simpanData, and reset to null
     * after a successful save.
     */
    private var selectedSiswaId: String? = null
    /**
     * Empty until loadSiswa succeeds; the dropdown adapter holds these names in the same order,
     * which the item click handler relies on.
     */
    private var listSiswa: List<SiswaData> = listOf()

    // List untuk riwayat GLOBAL hari ini
    private val recentInputs = ArrayList<KehadiranHistoryData>()
    /**
     * Wraps recentInputs itself, so clearing and refilling that list and then notifying is enough
     * to redraw the history.
     */
    private lateinit var historyAdapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_kehadiran)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val idLogin = sharedPref.getString("USER_ID", "") ?: ""
        val idGuruPref = sharedPref.getString("USER_ID_GURU", "") ?: ""
        val currentRole = sharedPref.getString("USER_ROLE", "")?.lowercase() ?: ""
        
        // A teacher id that is empty or "0" counts as missing and the login id is used instead,
        // e.g. USER_ID_GURU "0" and USER_ID "15" give idGuru "15"; simpanData refuses to save if
        // both are missing.
        idGuru = if (idGuruPref.isNotEmpty() && idGuruPref != "0") idGuruPref else idLogin

        autoCompleteSiswa = findViewById(R.id.autoCompleteSiswa)
        rgStatus = findViewById(R.id.rgStatus)
        etKeterangan = findViewById(R.id.etKeterangan)
        btnSimpan = findViewById(R.id.btnSimpan)
        btnBack = findViewById(R.id.btnBack)
        rvRecent = findViewById(R.id.rvRecentKehadiran)
        inputCard = findViewById(R.id.inputCard)
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        tvHeaderSub = findViewById(R.id.tvHeaderSub)

        // CEK OTORITAS: Admin atau Tatib bisa MENGISI
        val canEdit = (currentRole == "admin" || currentRole == "tatib")
        // Only the input card is hidden; the history list still loads in onResume for every role.
        if (!canEdit) {
            inputCard.visibility = View.GONE
            tvHeaderTitle.text = "Riwayat Kehadiran Siswa"
            tvHeaderSub.text = "Daftar kehadiran siswa hari ini"
        } else {
            inputCard.visibility = View.VISIBLE
            tvHeaderTitle.text = "Input Kehadiran Siswa"
            tvHeaderSub.text = "Catat ketidakhadiran siswa hari ini"
        }

        btnBack.setOnClickListener { finish() }
        
        // Must run before the first history load, because the history callback uses the lateinit
        // historyAdapter.
        setupRecyclerView()
        
        loadSiswa()

        autoCompleteSiswa.setOnClickListener { autoCompleteSiswa.showDropDown() }
        autoCompleteSiswa.setOnItemClickListener { parent, _, position, _ ->
            val selectedNama = parent.getItemAtPosition(position) as String
            // Names can repeat, so the position is turned into an index among same-named students:
            // items [Ani, Budi, Ani] picked at position 2 give urutan 1, the second Ani in
            // listSiswa.
            val urutan = (0 until position).count { parent.getItemAtPosition(it) == selectedNama }
            val data = listSiswa.filter { it.nama_siswa == selectedNama }.getOrNull(urutan)
            selectedSiswaId = data?.id_siswa
        }

        btnSimpan.setOnClickListener { simpanData() }
    }

    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(recentInputs)
        rvRecent.layoutManager = LinearLayoutManager(this)
        rvRecent.adapter = historyAdapter
    }

    private fun loadSiswa() {
        RetrofitClient.getInstance().getAllSiswa().enqueue(object : Callback<AllSiswaResponse> {
            override fun onResponse(call: Call<AllSiswaResponse>, response: Response<AllSiswaResponse>) {
                // On an unsuccessful response the dropdown keeps its previous items and no message
                // is shown.
                if (response.isSuccessful && response.body()?.success == true) {
                    listSiswa = response.body()?.data ?: listOf()
                    val adapter = ArrayAdapter(this@InputKehadiranActivity, android.R.layout.simple_dropdown_item_1line, listSiswa.map { it.nama_siswa })
                    autoCompleteSiswa.setAdapter(adapter)
                }
            }
            override fun onFailure(call: Call<AllSiswaResponse>, t: Throwable) {
                Toast.makeText(this@InputKehadiranActivity, "Gagal memuat data siswa: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadRiwayatHariIni() {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Device-local date as yyyy-MM-dd, the same format simpanData sends as the record date.
        val today = sdf.format(Date())
        
        RetrofitClient.getInstance().getRiwayatAdmin("", today, "kehadiran").enqueue(object : Callback<RiwayatAdminResponse> {
            override fun onResponse(call: Call<RiwayatAdminResponse>, response: Response<RiwayatAdminResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // Cleared only after a successful response, so a failed refresh leaves the old
                    // list, which the duplicate check keeps using.
                    recentInputs.clear()
                    response.body()?.data?.let { recentInputs.addAll(it) }
                    historyAdapter.notifyDataSetChanged()
                    Log.d("InputKehadiran", "Riwayat global dimuat: ${recentInputs.size} item")
                }
            }
            override fun onFailure(call: Call<RiwayatAdminResponse>, t: Throwable) {
                Toast.makeText(this@InputKehadiranActivity, "Gagal memuat riwayat hari ini: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun simpanData() {
        val inputNamaSiswa = autoCompleteSiswa.text.toString()
        // If the text was edited after a pick so the stored id no longer matches the typed name,
        // the id is looked up again by exact name. With duplicate names this takes the first
        // match, and text matching no student gives null, which stops the save below.
        if (listSiswa.none { it.id_siswa == selectedSiswaId && it.nama_siswa == inputNamaSiswa }) selectedSiswaId = listSiswa.find { it.nama_siswa == inputNamaSiswa }?.id_siswa
        if (selectedSiswaId == null) {
            Toast.makeText(this, "Pilih siswa dari daftar", Toast.LENGTH_SHORT).show()
            return
        }

        if (idGuru.isEmpty() || idGuru == "0") {
            Toast.makeText(this, "ID Guru tidak valid", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedStatusId = rgStatus.checkedRadioButtonId
        if (selectedStatusId == View.NO_ID) {
            Toast.makeText(this, "Pilih status", Toast.LENGTH_SHORT).show()
            return
        }

        // The radio button's visible label is both the value sent to the server and the value
        // compared with history.
        val statusHadir = findViewById<RadioButton>(selectedStatusId).text.toString()
        
        // VALIDASI DUPLIKAT DATA
        val isDuplicate = recentInputs.any { 
            // Only the same student with the same status, ignoring case, counts as a duplicate; a
            // different status for that student on the same day is allowed. The check sees only
            // the history last loaded.
            it.idSiswa == selectedSiswaId && it.status?.equals(statusHadir, ignoreCase = true) == true
        }
        
        if (isDuplicate) {
            Toast.makeText(this, "Status '$statusHadir' sudah dilaporkan untuk siswa ini hari ini!", Toast.LENGTH_LONG).show()
            return
        }

        val keterangan = etKeterangan.text.toString()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val tanggal = sdf.format(Date())

        Toast.makeText(this, "Menyimpan...", Toast.LENGTH_SHORT).show()

        RetrofitClient.getInstance().simpanKehadiran(
            selectedSiswaId!!, statusHadir, keterangan, tanggal, idGuru, idGuru, idGuru
        ).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@InputKehadiranActivity, "Berhasil simpan", Toast.LENGTH_SHORT).show()
                    // Refresh List Global
                    loadRiwayatHariIni()
                    // Resetting selectedSiswaId means the next save needs a new pick or a typed
                    // name that matches a student.
                    autoCompleteSiswa.setText("")
                    selectedSiswaId = null
                    etKeterangan.setText("")
                    rgStatus.clearCheck()
                } else {
                    // Shows the server's message when the body carries one, otherwise a generic
                    // failure text.
                    val msg = response.body()?.message ?: "Gagal simpan"
                    Toast.makeText(this@InputKehadiranActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                Toast.makeText(this@InputKehadiranActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onResume() {
        // onResume also runs right after onCreate, so this is the first history load as well as
        // the refresh on return.
        super.onResume()
        // Refresh data saat halaman muncul kembali
        loadRiwayatHariIni()
    }
}
