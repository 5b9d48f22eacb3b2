/*
 * Records an entry that pairs one SiswaData with one MasterPoinData for today's date, sent with
 * the user's id resolved at creation. Students and point items are loaded asynchronously into two
 * AutoCompleteTextView dropdowns, and each dropdown stays empty until its response succeeds.
 * Picking an item stores its id, and simpanData reconciles those ids with the typed text before it
 * sends anything. Today's history is reloaded on every resume and after each successful save. That
 * history both fills the RecyclerView and acts as the duplicate check before a save.
 */
package com.example.manajemensekolah

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InputPelanggaranActivity : AppCompatActivity() {

    private lateinit var autoCompleteSiswa: AutoCompleteTextView
    private lateinit var autoCompletePoin: AutoCompleteTextView
    private lateinit var tvBobotInfo: TextView
    private lateinit var btnSimpan: Button
    private lateinit var btnBack: View
    private lateinit var rvRecent: RecyclerView

    private lateinit var historyAdapter: HistoryAdapter
    /**
     * The HistoryAdapter holds this same list instance, so loadRiwayatHariIni mutates it in place
     * and then notifies the adapter; reassigning the field would leave the adapter showing a stale
     * list.
     */
    private val recentInputs = mutableListOf<KehadiranHistoryData>()

    private var listSiswa: List<SiswaData> = emptyList()
    private var listPoin: List<MasterPoinData> = emptyList()
    /**
     * Set by a dropdown click, then checked again in simpanData against the current text, so a
     * stale id from an edited field is not sent.
     */
    private var selectedSiswaId: String? = null
    private var selectedPoinId: String? = null
    private var idGuru: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_pelanggaran)
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        val idLogin = sharedPref.getString("USER_ID", "") ?: ""
        val idGuruPref = sharedPref.getString("USER_ID_GURU", "") ?: ""
        // USER_ID_GURU wins unless it is empty or "0"; for example, "0" with USER_ID "15" gives
        // "15". If both are empty, simpanData refuses to save.
        idGuru = if (idGuruPref.isNotEmpty() && idGuruPref != "0") idGuruPref else idLogin

        autoCompleteSiswa = findViewById(R.id.autoCompleteSiswa)
        autoCompletePoin = findViewById(R.id.autoCompletePoin)
        tvBobotInfo = findViewById(R.id.tvBobotInfo)
        btnSimpan = findViewById(R.id.btnSimpan)
        btnBack = findViewById(R.id.btnBack)
        rvRecent = findViewById(R.id.rvRecentPelanggaran)

        btnBack.setOnClickListener { finish() }

        setupRecyclerView()  // Panggil setup RecyclerView
        loadSiswa()
        loadMasterPoin()

        autoCompleteSiswa.setOnClickListener { autoCompleteSiswa.showDropDown() }
        autoCompleteSiswa.setOnItemClickListener { parent, _, position, _ ->
            val selectedNama = parent.getItemAtPosition(position) as String
            // Handles students with the same name: count the earlier entries with this name, then
            // take that occurrence among matching SiswaData. For example, with items [Ani, Budi,
            // Ani], clicking position 2 gives urutan 1, which is the second Ani's id. This relies
            // on the dropdown keeping listSiswa's order.
            val urutan = (0 until position).count { parent.getItemAtPosition(it) == selectedNama }
            selectedSiswaId = listSiswa.filter { it.nama_siswa == selectedNama }.getOrNull(urutan)?.id_siswa
        }

        autoCompletePoin.setOnClickListener { autoCompletePoin.showDropDown() }
        autoCompletePoin.setOnItemClickListener { parent, _, position, _ ->
            val selectedNama = parent.getItemAtPosition(position) as String
            // find returns the first match, so duplicate nama_pelanggaran values always resolve to
            // the earliest entry.
            val item = listPoin.find { it.nama_pelanggaran == selectedNama }
            if (item != null) {
                selectedPoinId = item.id_poin
                tvBobotInfo.text = "Bobot Poin: ${item.bobot}"
            }
        }

        btnSimpan.setOnClickListener { simpanData() }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on each return to this screen, so the history and the
        // duplicate check reflect saves made elsewhere.
        loadRiwayatHariIni()  // Load data riwayat saat kembali ke halaman
    }

    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(recentInputs)  // Gunakan adapter dari file terpisah
        rvRecent.layoutManager = LinearLayoutManager(this)
        rvRecent.adapter = historyAdapter
    }

    private fun loadSiswa() {
        RetrofitClient.getInstance().getAllSiswa().enqueue(object : Callback<AllSiswaResponse> {
            override fun onResponse(call: Call<AllSiswaResponse>, response: Response<AllSiswaResponse>) {
                // An unsuccessful response or success != true is dropped silently: the list stays
                // empty and no adapter or toast appears.
                if (response.isSuccessful && response.body()?.success == true) {
                    listSiswa = response.body()?.data ?: emptyList()
                    val adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_dropdown_item_1line, listSiswa.map { it.nama_siswa })
                    autoCompleteSiswa.setAdapter(adapter)
                }
            }
            override fun onFailure(call: Call<AllSiswaResponse>, t: Throwable) {
                Toast.makeText(this@InputPelanggaranActivity, "Gagal memuat data siswa: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadMasterPoin() {
        RetrofitClient.getInstance().getMasterPoin().enqueue(object : Callback<MasterPoinResponse> {
            override fun onResponse(call: Call<MasterPoinResponse>, response: Response<MasterPoinResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    listPoin = response.body()?.data ?: emptyList()
                    val adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_dropdown_item_1line, listPoin.map { it.nama_pelanggaran })
                    autoCompletePoin.setAdapter(adapter)
                    // Suggestions open after one typed character.
                    autoCompletePoin.threshold = 1
                }
            }
            override fun onFailure(call: Call<MasterPoinResponse>, t: Throwable) {
                Toast.makeText(this@InputPelanggaranActivity, "Gagal memuat jenis pelanggaran: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadRiwayatHariIni() {
        // The same date format as simpanData, so the history query and the saved record refer to
        // the same day.
        val tanggal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val api = RetrofitClient.getInstance()
        // The whole list is replaced on success; a failure only logs and keeps the previous
        // entries.
        api.getRiwayatAdmin("", tanggal, "pelanggaran").enqueue(object : Callback<RiwayatAdminResponse> {
            override fun onResponse(call: Call<RiwayatAdminResponse>, response: Response<RiwayatAdminResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    recentInputs.clear()
                    response.body()?.data?.let { recentInputs.addAll(it) }
                    historyAdapter.notifyDataSetChanged()  // Refresh adapter
                    Log.d("InputPelanggaran", "Riwayat global dimuat: ${recentInputs.size} item")
                }
            }
            override fun onFailure(call: Call<RiwayatAdminResponse>, t: Throwable) {
                Log.e("InputPelanggaran", "Gagal muat riwayat: ${t.message}")
            }
        })
    }

    private fun simpanData() {
        // Guards against preferences that held no usable id when onCreate ran.
        if (idGuru.isEmpty() || idGuru == "0") {
            Toast.makeText(this, "ID Guru tidak ditemukan, silakan login ulang", Toast.LENGTH_SHORT).show()
            return
        }

        val inputNamaPoin = autoCompletePoin.text.toString()
        val matchPoin = listPoin.find { it.nama_pelanggaran == inputNamaPoin }
        // Always recomputed from the typed text, so an exact typed name works without a click, and
        // an edited name becomes null.
        selectedPoinId = matchPoin?.id_poin
        val inputNamaSiswa = autoCompleteSiswa.text.toString()
        // Keeps the clicked id only if it still matches the typed name; otherwise it falls back to
        // the first student with that exact name. With duplicate names, typing without clicking
        // therefore picks the first one.
        if (listSiswa.none { it.id_siswa == selectedSiswaId && it.nama_siswa == inputNamaSiswa }) selectedSiswaId = listSiswa.find { it.nama_siswa == inputNamaSiswa }?.id_siswa

        if (selectedSiswaId == null || selectedPoinId == null) {
            Toast.makeText(this, "Pilih siswa dan jenis pelanggaran!", Toast.LENGTH_SHORT).show()
            return
        }

        // VALIDASI 1: Satu pelanggaran unik per hari per siswa
        val sudahLaporHariIniPelanggaranSama = recentInputs.any {
            // Compares the history's status with the typed point name, ignoring case. The check
            // only sees what the last successful history load returned, so it blocks nothing while
            // that load is pending or has failed.
            it.idSiswa == selectedSiswaId && it.status.equals(inputNamaPoin, ignoreCase = true)
        }

        if (sudahLaporHariIniPelanggaranSama) {
            Toast.makeText(this, "Pelanggaran '$inputNamaPoin' sudah dilaporkan untuk siswa ini hari ini!", Toast.LENGTH_LONG).show()
            return
        }

        val tanggalHariIni = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        Toast.makeText(this, "Menyimpan...", Toast.LENGTH_SHORT).show()

        val api = RetrofitClient.getInstance()
        // Kirim 6 parameter sesuai interface
        api.simpanPelanggaran(selectedSiswaId!!, selectedPoinId!!, tanggalHariIni, idGuru, idGuru, idGuru)
            .enqueue(object : Callback<AbsenResponse> {
                override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        Toast.makeText(this@InputPelanggaranActivity, "Berhasil simpan", Toast.LENGTH_SHORT).show()
                        // Reloading the history makes the duplicate check include the record just
                        // saved.
                        loadRiwayatHariIni()
                        autoCompleteSiswa.setText("")
                        // The false argument sets the text without filtering, so the emptied field
                        // does not reopen its dropdown.
                        autoCompletePoin.setText("", false)
                        selectedSiswaId = null
                        selectedPoinId = null
                        // Both ids are cleared along with the text, so the next save needs a fresh
                        // choice.
                        tvBobotInfo.text = "Bobot Poin: -"
                    } else {
                        // The server's message is shown when the body has one; an HTTP error
                        // without a parsed body falls back to the generic text.
                        Toast.makeText(this@InputPelanggaranActivity, response.body()?.message ?: "Gagal simpan", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                    // Only transport failures reach here, and the form is left filled so the user
                    // can press save again.
                    Toast.makeText(this@InputPelanggaranActivity, "Kesalahan jaringan: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
