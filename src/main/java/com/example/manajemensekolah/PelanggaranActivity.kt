/*
 * Shows one student's profile header, point total, colored status badge and history list. onCreate
 * resolves an identifier, then muatDataProfil and muatDataPoin run as chained asynchronous
 * Retrofit calls whose callbacks Retrofit delivers on the Android main thread. The profile call
 * always continues into the points call, whether it succeeds, fails or errors. The points call
 * always ends in updatePoinUI, with a locally built response when the request fails. The lateinit
 * view fields must be bound in onCreate before either callback can touch them.
 */
package com.example.manajemensekolah

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PelanggaranActivity : AppCompatActivity() {

    private lateinit var tvTotalPoin: TextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvDetailSiswa: TextView
    private lateinit var tvStatusBadge: TextView
    private lateinit var llRiwayatList: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView
    private lateinit var pointCircleFrame: View
    private lateinit var btnNavHome: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pelanggaran)

        // 1. Inisialisasi Elemen UI
        tvTotalPoin = findViewById(R.id.tvTotalPoin)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvDetailSiswa = findViewById(R.id.tvDetailSiswa)
        tvStatusBadge = findViewById(R.id.tvStatusBadge)
        llRiwayatList = findViewById(R.id.llRiwayatList)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        pointCircleFrame = findViewById(R.id.pointCircleFrame)
        btnNavHome = findViewById(R.id.btnNavHome)

        // 2. Ambil Info User & ID Siswa
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Prioritaskan ID Siswa, lalu Username
        var targetId = intent.getStringExtra("ID_SISWA")
        // The identifier is looked up in order: the intent extra, then USER_ID_SISWA, then
        // USER_USERNAME. isNullOrEmpty makes an empty string count as missing, so an empty extra
        // falls through to the saved preferences.
        if (targetId.isNullOrEmpty()) targetId = sharedPref.getString("USER_ID_SISWA", null)
        if (targetId.isNullOrEmpty()) targetId = sharedPref.getString("USER_USERNAME", null)

        Log.d("DEBUG_POIN", "Target ID awal: $targetId")

        // Without any identifier the screen shows a toast and closes instead of issuing requests.
        if (!targetId.isNullOrEmpty()) {
            muatDataProfil(targetId)
        } else {
            Toast.makeText(this, "Identitas siswa tidak ditemukan", Toast.LENGTH_SHORT).show()
            finish()
        }

        // 3. Tombol Navigasi Bawah
        btnNavHome.setOnClickListener { finish() }
    }

    private fun muatDataProfil(idInput: String) {
        RetrofitClient.getInstance().getProfilSiswa(idInput).enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(call: Call<ProfilResponse>, response: Response<ProfilResponse>) {
                // A response with HTTP 2xx still counts as a failure unless its body's success
                // flag is true.
                if (response.isSuccessful && response.body() != null && response.body()!!.success) {
                    val data = response.body()!!

                    // Update Header UI
                    tvNamaSiswa.text = (data.nama_siswa ?: "Siswa").uppercase()
                    // A missing nisn or kelas is shown as "-" and a missing name as "SISWA", so
                    // the header never shows "null".
                    tvDetailSiswa.text = "NISN: ${data.nisn ?: "-"} | Kelas: ${data.kelas ?: "-"}"

                    // Langkah Penting: Gunakan ID Asli dari Database (id_siswa) untuk ambil poin
                    val idAsliDatabase = data.id_siswa ?: idInput

                    Log.d("DEBUG_POIN", "Profil Ketemu! ID Database: $idAsliDatabase, Nama: ${data.nama_siswa}")

                    // Points are requested with id_siswa from the profile body when present,
                    // otherwise with the identifier that was looked up.
                    muatDataPoin(idAsliDatabase)
                } else {
                    // The server's message is used when the body parsed, otherwise a fixed text;
                    // the fallback call below still runs either way.
                    val msg = response.body()?.message ?: "Siswa tidak ditemukan"
                    Log.e("DEBUG_POIN", "Profil Gagal: $msg")
                    // Tetap coba muat poin dengan ID input awal sebagai cadangan terakhir
                    muatDataPoin(idInput)
                }
            }

            override fun onFailure(call: Call<ProfilResponse>, t: Throwable) {
                Log.e("DEBUG_POIN", "Error Profil: ${t.message}")
                muatDataPoin(idInput)
            }
        })
    }

    private fun muatDataPoin(idSiswa: String) {
        Log.d("DEBUG_POIN", "Memanggil getPoinSiswa untuk: $idSiswa")

        RetrofitClient.getInstance().getPoinSiswa(idSiswa).enqueue(object : Callback<PoinResponse> {
            override fun onResponse(call: Call<PoinResponse>, response: Response<PoinResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    Log.d("DEBUG_POIN", "Poin Berhasil! Total: ${data.total_poin}, Riwayat: ${data.riwayat?.size ?: 0}")
                    updatePoinUI(data)
                } else {
                    Log.e("DEBUG_POIN", "Poin Gagal: ${response.message()}")
                    // The placeholder response lets updatePoinUI still run, so the list is cleared
                    // and the badge is recomputed even when the request fails.
                    updatePoinUI(PoinResponse(false, "Gagal", null, null, null, null, 0, null))
                }
            }

            override fun onFailure(call: Call<PoinResponse>, t: Throwable) {
                Log.e("DEBUG_POIN", "Error Poin: ${t.message}")
                updatePoinUI(PoinResponse(false, "Error", null, null, null, null, 0, null))
            }
        })
    }

    private fun updatePoinUI(data: PoinResponse) {
        // Clearing first keeps a repeated call from appending duplicate rows.
        llRiwayatList.removeAllViews()

        // The history weights are summed here and used below when the server total is 0.
        var totalManual = 0
        if (!data.riwayat.isNullOrEmpty()) {
            tvEmptyRiwayat.visibility = View.GONE

            data.riwayat.forEach { item ->
                totalManual += item.bobot

                // Inflate layout item pelanggaran
                val tView = LayoutInflater.from(this).inflate(R.layout.item_pelanggaran, llRiwayatList, false)

                tView.findViewById<TextView>(R.id.tvTgl).text = item.tanggal
                tView.findViewById<TextView>(R.id.tvNama).text = item.nama_pelanggaran
                tView.findViewById<TextView>(R.id.tvBobot).text = item.bobot.toString()

                llRiwayatList.addView(tView)
            }
        } else {
            tvEmptyRiwayat.visibility = View.VISIBLE
        }

        // Tentukan angka poin final (Pastikan tidak 0 jika riwayat ada)
        val finalPoin = if (data.total_poin == 0 && totalManual > 0) totalManual else data.total_poin

        // finalPoin uses the server total unless it is 0 while the rows sum above 0. For example,
        // a total of 0 with rows weighing 5 and 10 gives 15.
        tvTotalPoin.text = finalPoin.toString()

        // Update Warna berdasarkan Poin
        val (colorHex, statusText) = getStatusInfo(finalPoin)
        // One color drives the circle stroke of 5dp, the number text and the badge fill. The safe
        // casts skip any background that is not a GradientDrawable.
        val color = Color.parseColor(colorHex)

        (pointCircleFrame.background as? GradientDrawable)?.setStroke(dpToPx(5), color)
        tvTotalPoin.setTextColor(color)
        tvStatusBadge.text = "STATUS: $statusText"
        (tvStatusBadge.background as? GradientDrawable)?.setColor(color)
    }

    /**
     * Thresholds are checked from high to low and the first match wins. For example, 25 gives
     * orange "Wajib SP 1", 15 gives "Teguran", and 0 or any negative value gives "Sangat Baik".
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
     * The result is truncated, not rounded: 5dp at density 2.75 gives 13.75, which becomes 13px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
