/*
 * Shows a duty roster grouped by weekday and lets the user send a kirimPiket request for a listed
 * entry. onCreate binds the toolbar and the list container, then loadPiketData fetches the roster
 * asynchronously; on success displayPiket rebuilds llPiketList with a header per weekday followed
 * by that day's entries. Only entries for the current weekday get an enabled button, whose click
 * calls kirimPiketAPI with the entry's data plus the stored user name and username. Both requests
 * report their outcome only through toasts.
 */
package com.example.manajemensekolah

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GuruPiketActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first load, so the callback that fills it never sees it
     * unset.
     */
    private lateinit var llPiketList: LinearLayout
    /**
     * Only these five names get a section, in this order; entries whose hari matches none of them,
     * such as Sabtu or Minggu, are never shown.
     */
    private val hariArray = arrayOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guru_piket)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        llPiketList = findViewById(R.id.llPiketList)
        // Runs only after llPiketList is bound, because the response callback writes into it.
        loadPiketData()
    }

    private fun loadPiketData() {
        // The request is asynchronous; Retrofit on Android delivers these callbacks on the main
        // thread, so the view updates inside them run on the UI thread.
        RetrofitClient.getInstance().getPiket().enqueue(object : Callback<PiketResponse> {
            override fun onResponse(call: Call<PiketResponse>, response: Response<PiketResponse>) {
                // A null body fails this check and shows the toast, while a successful body with
                // null data renders an empty roster.
                if (response.isSuccessful && response.body()?.success == true) {
                    displayPiket(response.body()?.data ?: emptyList())
                } else {
                    Toast.makeText(this@GuruPiketActivity, "Gagal memuat data atau data kosong", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<PiketResponse>, t: Throwable) {
                Toast.makeText(this@GuruPiketActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun displayPiket(list: List<PiketData>) {
        // Clearing first makes each call replace the list rather than append to it.
        llPiketList.removeAllViews()
        val inflater = LayoutInflater.from(this)

        val calendar = Calendar.getInstance()
        val dayNames = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes dayNames;
        // Wednesday is 4, which gives index 3, "Rabu".
        val hariIni = dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]

        for (hari in hariArray) {
            val isToday = hari.equals(hariIni, ignoreCase = true)

            val dayHeader = inflater.inflate(R.layout.item_piket_header, llPiketList, false)
            val tvHari = dayHeader.findViewById<TextView>(R.id.tvHari)
            tvHari.text = hari.uppercase()

            // Only today's header gets the tinted badge and colored text; on a weekend no header
            // is highlighted.
            if (isToday) {
                dayHeader.setBackgroundResource(R.drawable.status_badge_bg)
                dayHeader.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DCFCE7"))
                tvHari.setTextColor(Color.parseColor("#16A34A"))
            }

            llPiketList.addView(dayHeader)

            // Matching ignores case, and the whole list is filtered once per weekday.
            val piketHariIni = list.filter { it.hari.equals(hari, ignoreCase = true) }

            if (piketHariIni.isEmpty()) {
                val emptyView = TextView(this).apply {
                    text = "Belum ada petugas"
                    // These padding values are pixels, not dp.
                    setPadding(48, 16, 16, 16)
                    textSize = 12f
                }
                llPiketList.addView(emptyView)
            } else {
                for (piket in piketHariIni) {
                    val itemView = inflater.inflate(R.layout.item_piket_guru, llPiketList, false)

                    val tvNama = itemView.findViewById<TextView>(R.id.tvNamaGuru)
                    val tvNoHp = itemView.findViewById<TextView>(R.id.tvNoHp)
                    val btnWA = itemView.findViewById<ImageButton>(R.id.btnWhatsApp)

                    tvNama.text = piket.nama_guru
                    // A missing number shows "-", but the click still passes null on to
                    // kirimPiketAPI, which rejects it.
                    tvNoHp.text = piket.no_hp ?: "-"

                    // Entries for other days are disabled and dimmed, so their click listener does
                    // not fire.
                    if (isToday) {
                        btnWA.isEnabled = true
                        btnWA.alpha = 1.0f
                    } else {
                        btnWA.isEnabled = false
                        btnWA.alpha = 0.3f
                    }

                    // The lambda captures this entry's values, so each button sends its own row.
                    btnWA.setOnClickListener {
                        kirimPiketAPI(piket.no_hp, piket.nama_guru, piket.hari)
                    }

                    llPiketList.addView(itemView)
                }
            }
        }
    }

    /**
     * Sends one entry together with the name and username read from the USER_DATA preferences; the
     * result is shown only as a toast.
     */
    private fun kirimPiketAPI(noHp: String?, namaGuru: String, hariPiket: String) {
        // Stops before any network call when the number is null or empty.
        if (noHp.isNullOrEmpty()) {
            Toast.makeText(this, "Nomor WhatsApp tidak tersedia", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        // When no name is stored, it falls back to "Petugas".
        val namaPetugas = sharedPref.getString("USER_NAME", "Petugas") ?: "Petugas"
        val username = sharedPref.getString("USER_USERNAME", "") ?: ""

        // Shown before the request is queued, so the user gets feedback while it is pending.
        Toast.makeText(this, "Mengirim laporan...", Toast.LENGTH_SHORT).show()

        RetrofitClient.getInstance().kirimPiket(namaGuru, noHp, hariPiket, namaPetugas, username)
            .enqueue(object : Callback<AbsenResponse> {
                override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        Toast.makeText(this@GuruPiketActivity, "Laporan berhasil dikirim!", Toast.LENGTH_SHORT).show()

                    } else {
                        // Prefers the server's message and falls back to the generic text when the
                        // body or message is null.
                        val errorMsg = response.body()?.message ?: "Gagal mengirim laporan"
                        Toast.makeText(this@GuruPiketActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
                // Covers transport failures; if t.message is null, the template prints "null".
                override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                    Toast.makeText(this@GuruPiketActivity, "Kesalahan jaringan: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
