/*
 * Shows the parent's home screen. It reads the parent ID, the parent name and a cached student ID
 * from the USER_DATA preferences, then loads the child's attendance history and name from the
 * server and lists up to five attendance rows. muatData drives every load: it runs from onCreate,
 * from onResume and from the swipe gesture, and the history callbacks stop the refresh indicator
 * that it starts. The history response can replace childId and save it back to the preferences, so
 * the Poin and Kehadiran buttons send whatever student ID is current when they are tapped.
 */
package com.example.manajemensekolah

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrtuHomeActivity : AppCompatActivity() {

    private lateinit var tvParentName: TextView
    private lateinit var tvChildName: TextView
    private lateinit var tvNoData: TextView
    private lateinit var ivLogoSekolah: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var llRiwayatAnak: LinearLayout

    private var userId: String = ""  // ID orang tua (untuk FCM & Riwayat)
    /**
     * Starts from the cached value and is overwritten whenever a history response carries a
     * non-empty id_siswa; if neither source supplies one, it stays empty and the navigation
     * buttons pass an empty ID_SISWA.
     */
    private var childId: String = "" // ID anak (untuk fitur Poin & Kehadiran)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ortu_home)

        checkNotificationPermission()

        tvParentName = findViewById(R.id.tvParentName)
        tvChildName = findViewById(R.id.tvChildName)
        tvNoData = findViewById(R.id.tvNoData)
        ivLogoSekolah = findViewById(R.id.ivLogoSekolah)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        llRiwayatAnak = findViewById(R.id.llRiwayatAnak)

        // 3 Tombol Navigasi
        val btnNavPoin = findViewById<LinearLayout>(R.id.btnNavPoin)
        val btnNavKehadiran = findViewById<LinearLayout>(R.id.btnNavKehadiran)
        val btnNavLogout = findViewById<LinearLayout>(R.id.btnNavLogout)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        // 1. Ambil ID Orang Tua (Untuk Notifikasi & Riwayat)
        userId = sharedPref.getString("USER_ID", "") ?: ""

        // 2. Ambil Nama Orang Tua
        val namaOrangTua = sharedPref.getString("USER_NAME", "Orang Tua") ?: "Orang Tua"

        // 3. Ambil ID Siswa (Untuk Data & Navigasi)
        // Inisialisasi awal dari cache HP (jika ada)
        childId = sharedPref.getString("USER_ID_SISWA", "") ?: ""

        tvParentName.text = namaOrangTua.uppercase()

        // Load Logo Sekolah
        val urlLogo = "https://sekolah-app.example/manajemen/assets/img/logo_sekolah.png"
        val glideUrl = GlideUrl(urlLogo, LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").build())
        // Both the disk cache and the memory cache are bypassed, so the logo is fetched again each
        // time the activity is created, with the placeholder shown until the image arrives.
        Glide.with(this).load(glideUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.ic_launcher_foreground).into(ivLogoSekolah)

        muatData()

        swipeRefresh.setOnRefreshListener { muatData() }

        // ============================================================
        // NAVIGASI: PENTING! GUNAKAN childId (ID SISWA) BUKAN userId
        // ============================================================

        // Navigasi ke Fitur Poin -> Kirim childId
        btnNavPoin.setOnClickListener {
            val intent = Intent(this, PelanggaranActivity::class.java)
            // childId is read when the button is tapped, not when the listener is set, so a
            // student ID learned from a later history response is the one sent.
            intent.putExtra("ID_SISWA", childId)
            startActivity(intent)
        }

        // Navigasi ke Rekap Kehadiran -> Kirim childId
        btnNavKehadiran.setOnClickListener {
            val intent = Intent(this, RekapKehadiranOrtuActivity::class.java)
            intent.putExtra("ID_SISWA", childId)
            startActivity(intent)
        }

        // Logout
        btnNavLogout.setOnClickListener {
            // clear() removes every key in USER_DATA, including USER_ID and USER_ID_SISWA, so the
            // next session has to store them again.
            sharedPref.edit().clear().apply()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing Back from
            // MainActivity cannot return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Android calls onResume right after onCreate as well, so the data loads again on the first
     * display and on every return to this screen.
     */
    override fun onResume() {
        super.onResume()
        muatData()
    }

    private fun muatData() {
        swipeRefresh.isRefreshing = true

        // 1. Muat Riwayat Absensi (Gunakan userId Orang Tua)
        if (userId.isNotEmpty()) {
            muatRiwayatAnak(userId)
            updateFcmTokenSilent(userId)
        }

        // 2. Muat Nama Anak (Gunakan childId Siswa)
        if (childId.isNotEmpty()) {
            // This uses the childId known before the current load; if the history response brings
            // a different id_siswa, muatRiwayatAnak sets the name again from that response.
            muatNamaAnak(childId)
        }
        // Only muatRiwayatAnak's callbacks turn the indicator off and muatNamaAnak never touches
        // it, so with no parent ID the indicator stops at once even while the name request is
        // still running.
        if (userId.isEmpty()) {
            // Jika riwayat tidak dimuat, matikan loading
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * The permission is requested only on Android 13 (TIRAMISU) and later, and only while it is
     * not yet granted; on older versions the method does nothing.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    /**
     * The token arrives asynchronously and is sent on every muatData call; the server's response
     * and any failure are both ignored, and nothing is sent when the token task fails.
     */
    private fun updateFcmTokenSilent(idUser: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                RetrofitClient.getInstance().updateFcmToken(idUser, task.result).enqueue(object : Callback<AbsenResponse> {
                    override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {}
                    override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {}
                })
            }
        }
    }

    private fun muatNamaAnak(idSiswa: String) {
        RetrofitClient.getInstance().getProfilSiswa(idSiswa).enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(call: Call<ProfilResponse>, response: Response<ProfilResponse>) {
                // Saat sukses ambil profil anak
                if (response.isSuccessful && response.body() != null && response.body()!!.success) {
                    tvChildName.text = response.body()?.nama_siswa?.uppercase() ?: ""
                }
            }
            override fun onFailure(call: Call<ProfilResponse>, t: Throwable) {}
        })
    }

    private fun muatRiwayatAnak(targetId: String) {
        RetrofitClient.getInstance().getRiwayatAnak(targetId).enqueue(object : Callback<RiwayatAnakResponse> {
            override fun onResponse(call: Call<RiwayatAnakResponse>, response: Response<RiwayatAnakResponse>) {
                // The indicator is turned off before the response is checked, so it stops on every
                // outcome.
                swipeRefresh.isRefreshing = false

                if (response.isSuccessful && response.body() != null && response.body()!!.success) {

                    // ============================================================
                    // UPDATE DATA: Ambil ID Siswa dari respon server
                    // ============================================================
                    response.body()!!.let { res ->
                        if (!res.id_siswa.isNullOrEmpty()) {
                            // Timpa childId lama dengan yang baru
                            childId = res.id_siswa

                            // Update cache HP juga biar sinkron
                            getSharedPreferences("USER_DATA", MODE_PRIVATE).edit()
                                .putString("USER_ID_SISWA", childId)
                                .apply()
                        }
                        // Update Nama Anak
                        if (!res.nama_siswa.isNullOrEmpty()) {
                            tvChildName.text = res.nama_siswa.uppercase()
                        }
                    }
                    // ============================================================

                    // Update UI Riwayat
                    val listData = response.body()!!.data
                    // Clearing the list first keeps repeated refreshes from stacking duplicate
                    // rows; the two error branches skip this step, so rows from an earlier load
                    // stay on screen under the message.
                    llRiwayatAnak.removeAllViews()

                    if (!listData.isNullOrEmpty()) {
                        tvNoData.visibility = View.GONE
                        // Only the first five entries are shown, in the order the server returned
                        // them: 12 entries give 5 rows, and 3 entries give 3 rows.
                        val dataTerbaru = listData.take(5)
                        for (item in dataTerbaru) {
                            tambahItemRiwayatAnak(item)
                        }
                    } else {
                        tvNoData.text = "Belum ada riwayat absensi."
                        tvNoData.visibility = View.VISIBLE
                    }
                } else {
                    tvNoData.text = "Data tidak ditemukan."
                    tvNoData.visibility = View.VISIBLE
                }
            }
            override fun onFailure(call: Call<RiwayatAnakResponse>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                tvNoData.text = "Gagal memuat data"
                tvNoData.visibility = View.VISIBLE
            }
        })
    }

    private fun tambahItemRiwayatAnak(item: RiwayatData) {
        val inflater = LayoutInflater.from(this)
        // Passing the parent with false borrows its layout params without attaching the view;
        // addView at the end attaches it.
        val viewItem = inflater.inflate(R.layout.item_rekap, llRiwayatAnak, false)
        val tvTgl = viewItem.findViewById<TextView>(R.id.tvTglRekap)
        val tvMasuk = viewItem.findViewById<TextView>(R.id.tvMasuk)
        val tvPulang = viewItem.findViewById<TextView>(R.id.tvPulang)

        tvTgl.text = item.tgl_absen

        val rawStatus = item.status_masuk ?: ""
        // This strips the word masuk in any case, all parentheses and all hyphens, then trims. For
        // example, "Masuk (Telat)" becomes "Telat", and "Masuk - Tepat Waktu" becomes "Tepat
        // Waktu".
        val niceStatus = rawStatus.replace("masuk", "", ignoreCase = true)
            .replace("(", "").replace(")", "").replace("-", "").trim()

        if (item.jam_masuk.isNullOrEmpty()) {
            tvMasuk.text = "--"
        } else {
            if (niceStatus.isNotEmpty()) {
                tvMasuk.text = "${item.jam_masuk}\n$niceStatus"
            } else {
                tvMasuk.text = item.jam_masuk
            }
        }

        // A checkout time of "00:00:00" counts as no checkout and shows "--", the same as a null
        // or empty value.
        tvPulang.text = if (!item.jam_pulang.isNullOrEmpty() && item.jam_pulang != "00:00:00") item.jam_pulang else "--"

        // The color comes from the raw status rather than the cleaned one, and it is applied even
        // when the entry time shows "--".
        if (rawStatus.lowercase().contains("telat") || rawStatus.lowercase().contains("lambat")) {
            tvMasuk.setTextColor(Color.parseColor("#F39C12"))
        } else {
            tvMasuk.setTextColor(Color.parseColor("#27AE60"))
        }
        llRiwayatAnak.addView(viewItem)
    }
}
