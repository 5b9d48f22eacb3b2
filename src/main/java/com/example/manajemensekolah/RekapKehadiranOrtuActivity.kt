/*
 * Shows one student's attendance recap: onCreate binds every view, reads the student id from the
 * launching intent and starts muatDataKehadiran, whose asynchronous Retrofit callback fills four
 * count labels and rebuilds a list of dated history rows. Views must be bound before the request
 * starts because the callback writes into them. Each history row is inflated from its own layout,
 * and its status badge gets a color chosen from the status text.
 */
package com.example.manajemensekolah

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RekapKehadiranOrtuActivity : AppCompatActivity() {

    // Sesuai ID yang ada di XML
    private lateinit var tvSakit: TextView
    private lateinit var tvIzin: TextView
    private lateinit var tvDispen: TextView
    private lateinit var tvAlfa: TextView
    private lateinit var llRiwayatKehadiran: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView
    private lateinit var btnNavHome: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rekap_kehadiran_ortu)

        // Binding sesuai ID XML
        tvSakit = findViewById(R.id.tvSakit)
        tvIzin = findViewById(R.id.tvIzin)
        tvDispen = findViewById(R.id.tvDispen)
        tvAlfa = findViewById(R.id.tvAlfa)
        llRiwayatKehadiran = findViewById(R.id.llRiwayatKehadiran)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        btnNavHome = findViewById(R.id.btnNavHome)

        // ID siswa diambil dari intent dengan key "ID_SISWA"
        val idSiswa = intent.getStringExtra("ID_SISWA") ?: ""

        // A missing extra becomes an empty id, so no request is sent and the views keep whatever
        // the layout defines, with no message shown.
        if (idSiswa.isNotEmpty()) {
            muatDataKehadiran(idSiswa)
        }

        // Tombol home menutup activity
        btnNavHome.setOnClickListener {
            finish()
        }
    }

    private fun muatDataKehadiran(idSiswa: String) {
        // With Retrofit on Android, callbacks run on the main thread, so the views can be updated
        // directly inside them.
        RetrofitClient.instance.getRekapKehadiran(idSiswa).enqueue(object : Callback<RekapResponse> {
            override fun onResponse(call: Call<RekapResponse>, response: Response<RekapResponse>) {
                // A non-2xx reply, an empty body or success == false changes nothing and shows no
                // toast; only onFailure reports a problem.
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!

                    if (data.success) {
                        // Update Angka Statistik
                        tvSakit.text = data.sakit.toString()
                        tvIzin.text = data.izin.toString()
                        tvDispen.text = data.dispen.toString()
                        tvAlfa.text = data.alfa.toString()

                        // Update List Riwayat
                        llRiwayatKehadiran.removeAllViews()

                        val listRiwayat = data.riwayat
                        // A null list and an empty list both show the empty-state label instead of
                        // rows.
                        if (!listRiwayat.isNullOrEmpty()) {
                            tvEmptyRiwayat.visibility = View.GONE

                            for (item in listRiwayat) {
                                // Passing the parent with attachToRoot false gives the row the
                                // parent's layout params; it is attached later with addView.
                                val layoutItem = LayoutInflater.from(this@RekapKehadiranOrtuActivity)
                                    .inflate(R.layout.item_riwayat_kehadiran, llRiwayatKehadiran, false)

                                layoutItem.findViewById<TextView>(R.id.tvTanggal).text = item.tanggal
                                val tvKeterangan = layoutItem.findViewById<TextView>(R.id.tvKeterangan)

                                tvKeterangan.text = item.keterangan.uppercase()
                                // Matching uses a lowercased, trimmed copy, so " Sakit " still
                                // matches "sakit"; "alfa" and "alpha" share one color and any
                                // other text falls back to gray.
                                val warna = when (item.keterangan.lowercase().trim()) {
                                    "sakit" -> Color.parseColor("#3498DB")
                                    "izin" -> Color.parseColor("#F1C40F")
                                    "dispen" -> Color.parseColor("#27AE60")
                                    "alfa", "alpha" -> Color.parseColor("#E74C3C")
                                    else -> Color.GRAY
                                }

                                // mutate() lets each row's badge have its own color instead of
                                // changing a drawable state shared by every row. The cast requires
                                // the badge background to be a GradientDrawable.
                                val background = tvKeterangan.background.mutate() as GradientDrawable
                                background.setColor(warna)

                                llRiwayatKehadiran.addView(layoutItem)
                            }
                        } else {
                            tvEmptyRiwayat.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // Called on network or conversion errors, not on HTTP error codes.
            override fun onFailure(call: Call<RekapResponse>, t: Throwable) {
                Toast.makeText(this@RekapKehadiranOrtuActivity, "Gagal memuat data kehadiran", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
