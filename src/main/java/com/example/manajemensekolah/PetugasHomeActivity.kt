/*
 * Shows a home screen for a logged-in user whose name, username and photo file name are read from
 * the "USER_DATA" preferences. The photo is loaded by Glide with a browser User-Agent header and
 * no caching. Three menu cards open other activities, and logout clears the preferences and
 * restarts at MainActivity in a fresh task. Recent journal entries for the stored username are
 * requested from RetrofitClient in onCreate and again in every onResume, and each returned entry
 * becomes one inflated row.
 */
package com.example.manajemensekolah

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.imageview.ShapeableImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PetugasHomeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any load runs; read again on every journal reload and wiped on
     * logout.
     */
    private lateinit var sharedPref: SharedPreferences
    private lateinit var btnLogoutBottom: LinearLayout
    private lateinit var ivUserFoto: ShapeableImageView

    // Deklarasi View
    private lateinit var menuJurnal: CardView
    private lateinit var menuPiket: CardView
    private lateinit var menuJadwalPetugas: CardView
    /**
     * Emptied at each successful load before rows are added, so the back-to-back loads from
     * onCreate and onResume do not stack duplicate rows.
     */
    private lateinit var llRecentJurnal: LinearLayout
    /**
     * Made visible with a message when the list is empty or the request fails, and hidden when
     * rows exist.
     */
    private lateinit var tvEmptyJurnal: TextView

    private lateinit var tvWelcome: TextView
    private lateinit var tvWelcome3: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_petugas_home)

        sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The defaults apply when a key is missing, for example after logout has cleared the
        // preferences.
        val namaPetugas = sharedPref.getString("USER_NAME", "Petugas")
        val username = sharedPref.getString("USER_USERNAME", "-")
        val fotoProfil = sharedPref.getString("USER_FOTO", "")

        // Init View
        tvWelcome = findViewById(R.id.tvWelcome)
        tvWelcome3 = findViewById(R.id.tvWelcome3)
        ivUserFoto = findViewById(R.id.ivUserFoto)

        menuJurnal = findViewById(R.id.menuJurnal)
        menuPiket = findViewById(R.id.menuPiket)
        menuJadwalPetugas = findViewById(R.id.menuJadwalPetugas)
        btnLogoutBottom = findViewById(R.id.btnLogoutBottom)
        llRecentJurnal = findViewById(R.id.llRecentJurnal)
        tvEmptyJurnal = findViewById(R.id.tvEmptyJurnal)

        tvWelcome.text = namaPetugas
        tvWelcome3.text = username

        // Load Foto
        val glideHeaders = LazyHeaders.Builder()
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            ).build()

        // When no file name is stored, no request is made and ivUserFoto keeps the image its
        // layout gives it.
        if (!fotoProfil.isNullOrEmpty()) {
            val fotoUrl = "https://sekolah-api.example/manajemen/uploads/profil/${fotoProfil}"
            Glide.with(this)
                .load(GlideUrl(fotoUrl, glideHeaders))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_person)
                .circleCrop()
                .into(ivUserFoto)
        }

        // Listeners
        menuJurnal.setOnClickListener { startActivity(Intent(this, InputJurnalActivity::class.java)) }
        menuPiket.setOnClickListener { startActivity(Intent(this, GuruPiketActivity::class.java)) }
        menuJadwalPetugas.setOnClickListener { startActivity(Intent(this, JadwalPelajaranActivity::class.java)) }

        btnLogoutBottom.setOnClickListener { doLogout() }

        // onResume runs right after onCreate, so a second request follows this one at startup.
        loadRiwayatJurnal()
    }

    override fun onResume() {
        super.onResume()
        loadRiwayatJurnal()
    }

    private fun loadRiwayatJurnal() {
        // Falls back to an empty username when none is stored, and sends it as is.
        val username = sharedPref.getString("USER_USERNAME", "") ?: ""

        RetrofitClient.instance.getRiwayatJurnal(username, "")
            .enqueue(object : Callback<RiwayatJurnalResponse> {
                override fun onResponse(call: Call<RiwayatJurnalResponse>, response: Response<RiwayatJurnalResponse>) {
                    // A non-2xx reply, or a body whose success is not true, changes nothing: old
                    // rows and the empty text stay as they were.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val data = response.body()?.data

                        llRecentJurnal.removeAllViews()

                        if (data.isNullOrEmpty()) {
                            tvEmptyJurnal.text = "Belum ada aktivitas hari ini"
                            tvEmptyJurnal.visibility = View.VISIBLE
                        } else {
                            tvEmptyJurnal.visibility = View.GONE
                            for (item in data) {
                                tambahItemRiwayat(item)
                            }
                        }
                    }
                }
                // Shows an error text but leaves any rows from an earlier successful load in
                // place.
                override fun onFailure(call: Call<RiwayatJurnalResponse>, t: Throwable) {
                    tvEmptyJurnal.text = "Gagal memuat riwayat"
                    tvEmptyJurnal.visibility = View.VISIBLE
                }
            })
    }

    /**
     * The row is inflated with llRecentJurnal as parent but not attached, so it gets the parent's
     * layout params, and it is added at the end. Rows therefore appear in the order of the
     * response list.
     */
    private fun tambahItemRiwayat(item: JurnalData) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_rekap_jurnal, llRecentJurnal, false)

        val tvJam = view.findViewById<TextView>(R.id.tvJamJurnal)
        val tvMapel = view.findViewById<TextView>(R.id.tvMapelJurnal)
        val tvGuru = view.findViewById<TextView>(R.id.tvGuruJurnal)
        val tvStatus = view.findViewById<TextView>(R.id.tvStatusJurnal)

        // For example, jam_ke 3 gives "Jam ke-3".
        tvJam.text = "Jam ke-${item.jam_ke}"
        tvMapel.text = item.nama_mapel
        tvGuru.text = item.nama_guru
        tvStatus.text = item.kategori.uppercase()

        // The match ignores case, so "Hadir" or "HADIR" count. Any other kategori, including an
        // empty one, gets the second color.
        if (item.kategori.lowercase() == "hadir") {
            tvStatus.setTextColor(Color.parseColor("#27AE60")) // Hijau
        } else {
            tvStatus.setTextColor(Color.parseColor("#EF4444")) // Merah
        }

        llRecentJurnal.addView(view)
    }

    private fun doLogout() {
        // Removes every key in the file, not only the login keys. apply writes to disk
        // asynchronously.
        sharedPref.edit().clear().apply()
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the current task, so Back cannot return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
