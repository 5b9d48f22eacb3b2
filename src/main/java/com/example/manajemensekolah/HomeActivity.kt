/*
 * Drives the logged-in home screen. It reads the saved session from the USER_DATA preferences and
 * sends the user back to MainActivity when no USER_ID is stored. Otherwise it fills in the
 * greeting, the date, a ticking clock, the profile photo and a logo watermark. It fetches the
 * attendance history through RetrofitClient using the stored user id, then inflates up to five
 * entries as rows into llRecentAbsensi, or shows a message in tvEmptyAbsensi instead. The fetch
 * runs from onCreate and again on every onResume, while menu cards open other screens and logout
 * wipes the preferences and restarts the login screen in a fresh task.
 */
package com.example.manajemensekolah

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeActivity : AppCompatActivity() {

    /**
     * Session values are copied from preferences in onCreate; userId serves both as the login
     * check and as the id sent with the history request.
     */
    private var userName: String? = null
    private var userUsername: String? = null
    /**
     * May be null when no student id was saved, in which case the attendance and discipline cards
     * fall back to userUsername.
     */
    private var idSiswa: String? = null
    private var userId: String? = null

    /**
     * These views are bound in onCreate before anything reads them, and both the clock loop and
     * the history callback depend on that order.
     */
    private lateinit var llRecentAbsensi: LinearLayout
    private lateinit var tvEmptyAbsensi: TextView
    private lateinit var ivUserFoto: ImageView
    private lateinit var ivWatermark: ImageView
    private lateinit var tvCurrentDate: TextView
    private lateinit var tvCurrentTime: TextView
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick: each run writes the current time and posts itself again one second
     * later, so the loop continues until onDestroy removes it. Running it before tvCurrentTime is
     * bound would throw.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            tvCurrentTime.text = sdf.format(Date())
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_home)

        // 0. Cek Izin Notifikasi (Android 13+)
        checkNotificationPermission()

        val mainView = findViewById<ConstraintLayout>(R.id.main_home_layout)
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top inset is left at zero so the layout draws under the status bar, while the
            // side and bottom bars still push content inward.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }

        val tvWelcome = findViewById<TextView>(R.id.tvWelcome)
        val tvWelcome3 = findViewById<TextView>(R.id.tvWelcome3)
        ivUserFoto = findViewById(R.id.ivUserFoto)
        ivWatermark = findViewById(R.id.ivWatermark)
        tvCurrentDate = findViewById(R.id.tvCurrentDate)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        llRecentAbsensi = findViewById(R.id.llRecentAbsensi)
        tvEmptyAbsensi = findViewById(R.id.tvEmptyAbsensi)

        val btnPresensiMain = findViewById<Button>(R.id.btnPresensiMain)
        val btnLogout = findViewById<LinearLayout>(R.id.btnLogout)
        val btnProfile = findViewById<LinearLayout>(R.id.btnProfile)
        
        val menuELearning = findViewById<CardView>(R.id.menuELearning)
        val menuJadwal = findViewById<CardView>(R.id.menuJadwal)
        val menuKedisiplinan = findViewById<CardView>(R.id.menuKedisiplinan)
        val menuAbsensi = findViewById<CardView>(R.id.menuAbsensi)
        val menuKalender = findViewById<CardView>(R.id.menuKalender)
        val menuPengumuman = findViewById<CardView>(R.id.menuPengumuman)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        userId = sharedPref.getString("USER_ID", null)
        userName = sharedPref.getString("USER_NAME", null)
        userUsername = sharedPref.getString("USER_USERNAME", null)
        idSiswa = sharedPref.getString("USER_ID_SISWA", null)
        val userFoto = sharedPref.getString("USER_FOTO", null)

        // No stored id means no session, so it opens login and returns early; the clock, the image
        // loads and the history request never start.
        if (userId == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        tvWelcome.text = userName ?: "User"
        tvWelcome3.text = userUsername ?: "-"

        // SET TANGGAL MULA
        val sdf = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID"))
        // The date is formatted once here with Indonesian day and month names; only the time view
        // is updated each second.
        tvCurrentDate.text = sdf.format(Date())
        handler.post(clockRunnable)

        val headers = LazyHeaders.Builder()
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()

        // The photo is loaded only when a filename is stored, and the filename is appended to the
        // uploads path; otherwise the layout's default image stays.
        if (!userFoto.isNullOrEmpty()) {
            val fotoUrl = "https://school-portal.example/manajemen/uploads/profil/" + userFoto
            // With both disk and memory caches skipped, each load fetches the photo over the
            // network rather than reusing an earlier copy, and ic_person shows until it arrives.
            Glide.with(this)
                .load(GlideUrl(fotoUrl, headers))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_person)
                .circleCrop()
                .into(ivUserFoto)
        }

        val logoUrl = "https://school-portal.example/manajemen/assets/img/logo_sekolah.png"
        Glide.with(this)
            .load(GlideUrl(logoUrl, headers))
            .into(ivWatermark)

        refreshData()

        btnPresensiMain.setOnClickListener { startActivity(Intent(this, AbsensiActivity::class.java)) }
        menuAbsensi.setOnClickListener { 
            val intent = Intent(this, KehadiranActivity::class.java)
            // Sends idSiswa, or userUsername when no student id was saved; the extra is still null
            // if both are missing.
            intent.putExtra("ID_SISWA", idSiswa ?: userUsername)
            startActivity(intent) 
        }
        menuKedisiplinan.setOnClickListener { 
            val intent = Intent(this, KedisiplinanActivity::class.java)
            intent.putExtra("ID_SISWA", idSiswa ?: userUsername)
            startActivity(intent) 
        }
        menuKalender.setOnClickListener { startActivity(Intent(this, KalenderActivity::class.java)) }
        menuPengumuman.setOnClickListener { startActivity(Intent(this, PengumumanActivity::class.java)) }
        menuJadwal.setOnClickListener { startActivity(Intent(this, JadwalPelajaranActivity::class.java)) }
        menuELearning.setOnClickListener { 
            val url = "https://elearning.school-portal.example/"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
        btnProfile.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)) }
        
        btnLogout.setOnClickListener {
            // Clears every key in USER_DATA, including USER_ID, so the next HomeActivity start
            // redirects to login, and the task flags drop the whole back stack.
            sharedPref.edit().clear().apply()
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }

    /**
     * Returns without doing anything when no user id is set, which lets onResume call it
     * unconditionally.
     */
    private fun refreshData() {
        val targetId = userId ?: return
        muatRiwayatAbsensiTabelPresensi(targetId)
    }

    /**
     * The request is asynchronous, and the callback later rebuilds the list on the main thread.
     * Success needs both an HTTP 2xx response and success == true in the body; anything else shows
     * the not-found message.
     */
    private fun muatRiwayatAbsensiTabelPresensi(targetId: String) {
        Log.d("HomeActivity", "Loading riwayat for ID: $targetId")
        RetrofitClient.instance.getRiwayatAnak(targetId).enqueue(object : Callback<RiwayatAnakResponse> {
            override fun onResponse(call: Call<RiwayatAnakResponse>, response: Response<RiwayatAnakResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data
                    // Clearing first stops repeated refreshes from stacking new rows under the
                    // previous ones.
                    llRecentAbsensi.removeAllViews()
                    if (data.isNullOrEmpty()) {
                        tvEmptyAbsensi.text = "Belum ada riwayat absensi"
                        tvEmptyAbsensi.visibility = View.VISIBLE
                    } else {
                        tvEmptyAbsensi.visibility = View.GONE
                        // Shows the first five entries in the order the server returned them.
                        data.take(5).forEach { tambahItemRiwayatTabel(it) }
                    }
                } else {
                    tvEmptyAbsensi.text = "Data tidak ditemukan"
                    tvEmptyAbsensi.visibility = View.VISIBLE
                }
            }
            override fun onFailure(call: Call<RiwayatAnakResponse>, t: Throwable) { 
                tvEmptyAbsensi.text = "Gagal memuat riwayat" 
                tvEmptyAbsensi.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Builds one row with the date, the check-in time with a cleaned status under it, and the
     * check-out time; an empty time is shown as --.
     */
    private fun tambahItemRiwayatTabel(item: RiwayatData) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_rekap, llRecentAbsensi, false)
        val tvTgl = view.findViewById<TextView>(R.id.tvTglRekap)
        val tvMasuk = view.findViewById<TextView>(R.id.tvMasuk)
        val tvPulang = view.findViewById<TextView>(R.id.tvPulang)
        
        tvTgl.text = item.tgl_absen

        // BERSIHKAN STATUS: Hapus kata 'Masuk', tanda kurung, dan strip
        val rawStatus = item.status_masuk ?: ""
        // Example: "Masuk (Telat)" loses "Masuk" and the brackets and becomes "Telat". A status
        // that is only "Masuk" becomes empty, which leaves the time alone on its line.
        val displayStatus = rawStatus
            .replace("masuk", "", ignoreCase = true)
            .replace("(", "")
            .replace(")", "")
            .replace("-", "")
            .trim()

        // Jam di atas, Keterangan di bawah (hanya jika ada)
        if (item.jam_masuk.isNullOrEmpty()) {
            tvMasuk.text = "--"
        } else {
            if (displayStatus.isNotEmpty()) {
                tvMasuk.text = "${item.jam_masuk}\n$displayStatus"
            } else {
                tvMasuk.text = item.jam_masuk
            }
        }
        tvPulang.text = if (item.jam_pulang.isNullOrEmpty()) "--" else item.jam_pulang

        // Logika Warna (Cek kata kunci telat/lambat)
        if (rawStatus.lowercase().contains("telat") || rawStatus.lowercase().contains("lambat")) {
            tvMasuk.setTextColor(Color.parseColor("#F39C12")) // Oranye untuk Telat/Lambat
        } else {
            tvMasuk.setTextColor(Color.parseColor("#27AE60")) // Hijau untuk Tepat Waktu
        }

        llRecentAbsensi.addView(view)
    }

    /**
     * On Android 13 and later it asks for the notification permission with request code 101 if it
     * is not yet granted; older versions need no runtime request.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshData() // Refresh otomatis setiap kali kembali ke Home
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the clock loop; without this the handler would keep reposting the runnable, which
        // holds a reference to the activity's views.
        handler.removeCallbacks(clockRunnable)
    }
}
