/*
 * Shows one student's attendance recap: four counts (sakit, izin, dispen, alfa) and a list of
 * dated history rows. onCreate binds the views, works out the student id and calls muatRekap.
 * muatRekap sends an asynchronous Retrofit request, and its callback fills the count views and
 * passes the list to updateRiwayat, which rebuilds the rows. The views must be bound before the
 * request is enqueued, because the callback writes to them.
 */
package com.example.manajemensekolah

import android.content.Context
import android.graphics.Color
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

class KehadiranActivity : AppCompatActivity() {

    private lateinit var tvSakit: TextView
    private lateinit var tvIzin: TextView
    private lateinit var tvDispen: TextView
    private lateinit var tvAlfa: TextView
    private lateinit var llRiwayatKehadiran: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kehadiran)

        // Inisialisasi View
        tvSakit = findViewById(R.id.tvSakit)
        tvIzin = findViewById(R.id.tvIzin)
        tvDispen = findViewById(R.id.tvDispen)
        tvAlfa = findViewById(R.id.tvAlfa)
        llRiwayatKehadiran = findViewById(R.id.llRiwayatKehadiran)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        val btnNavHome = findViewById<View>(R.id.btnNavHome)

        // The preferences are read only as a fallback source of the student id.
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // ID siswa dari intent diutamakan
        var targetId = intent.getStringExtra("ID_SISWA")

        // isNullOrEmpty treats an empty extra the same as a missing one, so an empty string falls
        // through to the preferences.
        if (targetId.isNullOrEmpty()) {
            // Fallback ke data login yang tersimpan
            targetId = sharedPref.getString("USER_ID_SISWA", null)
            if (targetId.isNullOrEmpty()) {
                // Jika ID siswa tidak ada, coba gunakan username sebagai upaya terakhir
                targetId = sharedPref.getString("USER_USERNAME", "") ?: ""
            }
        }

        Log.d("KehadiranActivity", "Loading data for ID: $targetId")

        if (!targetId.isNullOrEmpty()) {
            muatRekap(targetId)
        } else {
            Toast.makeText(this, "ID tidak ditemukan", Toast.LENGTH_SHORT).show()
        }

        btnNavHome.setOnClickListener { finish() }
    }

    private fun muatRekap(idSiswa: String) {
        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated directly inside them.
        RetrofitClient.instance.getRekapKehadiran(idSiswa).enqueue(object : Callback<RekapResponse> {
            override fun onResponse(call: Call<RekapResponse>, response: Response<RekapResponse>) {
                // A non-2xx status or an empty body falls through silently, with no toast, so the
                // counts keep whatever the layout shows.
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    // When the server reports failure, only the empty-history label is shown. The
                    // counts and any existing rows stay untouched.
                    if (data.success) {
                        tvSakit.text = "${data.sakit}"
                        tvIzin.text = "${data.izin}"
                        tvDispen.text = "${data.dispen}"
                        tvAlfa.text = "${data.alfa}"

                        updateRiwayat(data.riwayat)
                    } else {
                        tvEmptyRiwayat.visibility = View.VISIBLE
                        tvEmptyRiwayat.text = "Belum ada riwayat kehadiran"
                    }
                }
            }

            override fun onFailure(call: Call<RekapResponse>, t: Throwable) {
                Log.e("KehadiranActivity", "Error: ${t.message}")
                Toast.makeText(this@KehadiranActivity, "Gagal memuat data", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun updateRiwayat(riwayat: List<RekapItem>?) {
        // Clearing first means repeated calls replace the rows instead of appending duplicates.
        llRiwayatKehadiran.removeAllViews()
        if (riwayat.isNullOrEmpty()) {
            tvEmptyRiwayat.visibility = View.VISIBLE
            return
        }

        tvEmptyRiwayat.visibility = View.GONE
        riwayat.forEach { item ->
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_riwayat_kehadiran, llRiwayatKehadiran, false)
            val tvTanggal = itemView.findViewById<TextView>(R.id.tvTanggal)
            val tvKeterangan = itemView.findViewById<TextView>(R.id.tvKeterangan)

            tvTanggal.text = item.tanggal
            // Uppercasing makes the status match case-insensitive. For example, "Sakit" becomes
            // "SAKIT" and picks the first color, while unknown values get the else color.
            tvKeterangan.text = item.keterangan.uppercase()

            val color = when (item.keterangan.uppercase()) {
                "SAKIT" -> "#3498DB"
                "IZIN" -> "#F1C40F"
                "DISPEN" -> "#27AE60"
                "ALFA" -> "#E74C3C"
                else -> "#95A5A6"
            }
            // mutate gives this row its own drawable state, so tinting one row does not recolor
            // the others. It requires the item layout to give tvKeterangan a background.
            tvKeterangan.background.mutate().setTint(Color.parseColor(color))

            llRiwayatKehadiran.addView(itemView)
        }
    }
}
