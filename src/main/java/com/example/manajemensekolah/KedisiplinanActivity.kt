/*
 * Shows a student's discipline points and violation history. It takes the student identifier from
 * the launching intent or from stored preferences, requests the profile, and then always goes on
 * to request points, whether the profile call succeeds or fails. The points result rebuilds the
 * history list and picks the displayed total. That total is mapped to a color and status tier,
 * which are applied to the circle, the number and the badge. The progress bar and refresh spinner
 * are hidden only in the points callbacks, so every profile path must end in a points request.
 */
package com.example.manajemensekolah

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KedisiplinanActivity : AppCompatActivity() {

    private lateinit var tvTotalPoin: TextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvDetailSiswa: TextView
    private lateinit var tvStatusBadge: TextView
    private lateinit var llRiwayatList: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView
    private lateinit var pointCircleFrame: View

    // Komponen Refresh & Progress
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar

    private lateinit var btnNavHome: View
    /**
     * Kept as a field so a swipe refresh repeats the same lookup that onCreate started.
     */
    private var targetId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kedisiplinan)

        // Inisialisasi UI
        tvTotalPoin = findViewById(R.id.tvTotalPoin)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvDetailSiswa = findViewById(R.id.tvDetailSiswa)
        tvStatusBadge = findViewById(R.id.tvStatusBadge)
        llRiwayatList = findViewById(R.id.llRiwayatList)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        pointCircleFrame = findViewById(R.id.pointCircleFrame)
        btnNavHome = findViewById(R.id.btnNavHome)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        targetId = intent.getStringExtra("ID_SISWA")

        // Logika Fallback ID: intent, lalu ID siswa tersimpan, lalu username
        if (targetId.isNullOrEmpty()) {
            targetId = sharedPref.getString("USER_ID_SISWA", null)
        }
        if (targetId.isNullOrEmpty()) {
            targetId = sharedPref.getString("USER_USERNAME", null)
        }

        Log.d("DEBUG_POIN", "Target ID awal: $targetId")

        // With no identifier at all, no request is sent and the screen closes right away.
        if (!targetId.isNullOrEmpty()) {
            muatDataProfil(targetId!!)
        } else {
            Toast.makeText(this, "Identitas siswa tidak ditemukan", Toast.LENGTH_SHORT).show()
            finish()
        }

        btnNavHome.setOnClickListener {
            finish()
        }

        swipeRefresh.setOnRefreshListener {
            targetId?.let { muatDataProfil(it) }
        }
    }

    /**
     * Makes the progress bar visible but never hides it here. Every branch below calls
     * muatDataPoin, whose callbacks hide it and stop the refresh spinner.
     */
    private fun muatDataProfil(idInput: String) {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.instance.getProfilSiswa(idInput).enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(call: Call<ProfilResponse>, response: Response<ProfilResponse>) {
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // Update UI Header
                    tvNamaSiswa.text = body.nama_siswa?.uppercase() ?: "SISWA"
                    tvDetailSiswa.text = "NISN: ${body.nisn ?: "-"} | Kelas: ${body.kelas ?: "-"}"

                    // Ambil ID Asli dari Database untuk request Poin
                    val idAsliDatabase = body.id_siswa ?: idInput

                    Log.d("DEBUG_POIN", "Profil Ketemu! ID Database: $idAsliDatabase, Nama: ${body.nama_siswa}")
                    muatDataPoin(idAsliDatabase)
                } else {
                    val msg = body?.message ?: "Siswa tidak ditemukan"
                    Log.e("DEBUG_POIN", "Profil Gagal: $msg")
                    // Tetap coba muat poin jika profil gagal tapi ID ada
                    muatDataPoin(idInput)
                }
            }
            override fun onFailure(call: Call<ProfilResponse>, t: Throwable) {
                Log.e("DEBUG_POIN", "Error Profil: ${t.message}")
                muatDataPoin(idInput) // Tetap coba ambil poin meskipun info profil gagal
            }
        })
    }

    /**
     * Loads points and history for the given ID and always ends by redrawing through updatePoinUI,
     * even on an error response or a network failure.
     */
    private fun muatDataPoin(idSiswa: String) {
        Log.d("DEBUG_POIN", "Memanggil getPoinSiswa for: $idSiswa")

        RetrofitClient.instance.getPoinSiswa(idSiswa).enqueue(object : Callback<PoinResponse> {
            override fun onResponse(call: Call<PoinResponse>, response: Response<PoinResponse>) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                val data = response.body()

                if (response.isSuccessful && data != null) {
                    updatePoinUI(data)
                } else {
                    // Tampilkan 0 kalau data poin kosong atau API mati
                    updatePoinUI(PoinResponse(false, "Gagal", null, null, null, null, 0, null))
                }
            }

            override fun onFailure(call: Call<PoinResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                updatePoinUI(PoinResponse(false, "Error", null, null, null, null, 0, null))
            }
        })
    }

    private fun updatePoinUI(data: PoinResponse) {
        // Cleared first so that repeated refreshes do not add duplicate rows on top of the earlier
        // ones.
        llRiwayatList.removeAllViews()

        // LOGIKA PENJUMLAHAN OTOMATIS (Anti Total 0)
        val listRiwayat = data.riwayat
        var totalManual = 0

        if (!listRiwayat.isNullOrEmpty()) {
            tvEmptyRiwayat.visibility = View.GONE
            for (item in listRiwayat) {
                // The weights are summed while the rows are built, so the local total needs no
                // second pass over the list.
                totalManual += item.bobot // Jumlahkan bobot di HP

                val view = LayoutInflater.from(this).inflate(R.layout.item_pelanggaran, llRiwayatList, false)
                view.findViewById<TextView>(R.id.tvTgl).text = item.tanggal
                view.findViewById<TextView>(R.id.tvNama).text = item.nama_pelanggaran
                view.findViewById<TextView>(R.id.tvBobot).text = item.bobot.toString()
                llRiwayatList.addView(view)
            }
        } else {
            tvEmptyRiwayat.visibility = View.VISIBLE
        }

        // Jika server tetep 0 tapi ada riwayat, pakai hasil hitungan HP
        val finalPoin = if (data.total_poin == 0 && totalManual > 0) totalManual else data.total_poin
        tvTotalPoin.text = finalPoin.toString()

        val (hexColor, statusName) = getStatusInfo(finalPoin)
        val color = Color.parseColor(hexColor)
        (pointCircleFrame.background as? GradientDrawable)?.setStroke(dpToPx(5), color)
        tvTotalPoin.setTextColor(color)
        tvStatusBadge.text = "STATUS: $statusName"
        (tvStatusBadge.background as? GradientDrawable)?.setColor(color)
    }

    /**
     * Thresholds are checked from the highest down, and the first match wins. For example, 45
     * gives "Wajib SP 2", 12 gives "Pembinaan", and 0 or any negative value gives "Sangat Baik".
     */
    private fun getStatusInfo(poin: Int): Pair<String, String> {
        return when {
            poin >= 60 -> "#212529" to "Wajib SP 3"
            poin >= 40 -> "#dc3545" to "Wajib SP 2"
            poin >= 20 -> "#fd7e14" to "Wajib SP 1"
            poin >= 15 -> "#ffc107" to "Teguran"
            poin >= 10 -> "#0dcaf0" to "Pembinaan"
            poin >= 1  -> "#6c757d" to "Perlu Perhatian"
            else       -> "#198754" to "Sangat Baik"
        }
    }

    /**
     * Scales by screen density and truncates the result. For example, 5dp at density 2.75 gives
     * 13.75, which becomes 13px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
