/*
 * Shows the announcements fetched from the server, newest first. onCreate binds the views, makes
 * the home button close the screen and gives the RecyclerView a linear layout, then starts one
 * asynchronous request through loadPengumuman. On a successful reply the items are sorted by
 * parsed date and a new PengumumanAdapter is attached. An unsuccessful or failed reply only shows
 * a short toast and leaves the list empty.
 */
package com.example.manajemensekolah

import android.os.Bundle
import android.widget.LinearLayout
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

class PengumumanActivity : AppCompatActivity() {


    private lateinit var rvPengumuman: RecyclerView
    private lateinit var btnNavHome: LinearLayout
    /**
     * Assigned only when a successful response arrives.
     */
    private lateinit var adapter: PengumumanAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pengumuman)

        rvPengumuman = findViewById(R.id.rvPengumuman)
        btnNavHome = findViewById(R.id.btnNavHome)

        btnNavHome.setOnClickListener {
            finish()
        }

        // Set before any adapter exists, so rows can render as soon as loadPengumuman attaches
        // one.
        rvPengumuman.layoutManager = LinearLayoutManager(this)

        loadPengumuman()
    }

    private fun loadPengumuman() {
        RetrofitClient.getInstance().getPengumuman()
            .enqueue(object : Callback<PengumumanResponse> {

                override fun onResponse(
                    call: Call<PengumumanResponse>,
                    response: Response<PengumumanResponse>
                ) {
                    // Both the HTTP status and the body's own success flag must hold; a null body
                    // fails this check.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A null data list becomes empty, giving an empty list on screen rather
                        // than an error.
                        val list = response.body()?.data ?: emptyList()

                        // 1. Setup Formatter dengan Locale Indonesia agar nama bulan bahasa Indo
                        val sdf = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))

                        // A date that fails to parse falls back to the id read as milliseconds
                        // since the epoch, so id "12" gives a 1970 date and sorts below any item
                        // parsed after 1970; a non-numeric id gives 0.
                        val sortedList = list.sortedByDescending { item ->
                            try {
                                // Mencoba parse teks (misal: "27 Januari 2026") menjadi angka waktu
                                sdf.parse(item.tanggal)
                            } catch (e: Exception) {
                                // CADANGAN: Jika format teks di DB salah, gunakan ID pengumuman
                                // (Asumsi: ID yang lebih besar adalah yang lebih baru)
                                Date(item.id_pengumuman.toLongOrNull() ?: 0)
                            }
                        }

                        // 3. Pasang ke Adapter
                        adapter = PengumumanAdapter(sortedList)
                        rvPengumuman.adapter = adapter
                    } else {
                        Toast.makeText(
                            this@PengumumanActivity,
                            "Gagal memuat data",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<PengumumanResponse>, t: Throwable) {
                    Toast.makeText(
                        this@PengumumanActivity,
                        "Kesalahan jaringan",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }
}
