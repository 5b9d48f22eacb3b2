/*
 * Robolectric tests for the login screen and role routing. They cover validation of empty fields,
 * a refused password, the session keys stored for a student, the home activity opened for each
 * role, and the network check text. They also cover home screens that show failure text when
 * ServerSekolah.terputus is set after login, skipping the form when a session is stored, and
 * logout clearing that session. Tests read the session through sesi, which reopens the shared
 * preferences on each use.
 */
package com.example.manajemensekolah

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.sekolah.ServerSekolah

class MainActivityTest : UjiDasar() {

    /**
     * A getter, so each access reads the session preferences again.
     */
    private val sesi get() = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

    @Test
    fun formLoginTampilDanIsianKosongDitolak() {
        val main = buka(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.etUsername).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnLogin).visibility)
        klik(main, R.id.btnLogin)
        // Empty credentials are refused before any request is sent.
        tungguToast("Username dan password harus diisi")
    }

    @Test
    fun loginSiswaMembukaBerandaDanMenyimpanSesi() {
        val intent = masuk("0051234501", "siswa123")
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        assertEquals("siswa", sesi.getString("USER_ROLE", null))
        assertEquals("Andi Pratama", sesi.getString("USER_NAME", null))
        assertEquals("101", sesi.getString("USER_ID_SISWA", null))
        assertEquals("0051234501", sesi.getString("USER_NISN", null))
        // After a student login, a non-empty FCM token must be stored for user 1.
        tunggu("token FCM") { data.fcm_token["1"]?.isNotEmpty() == true }
    }

    @Test
    fun setiapPeranMembukaBerandanya() {
        // mapOf keeps insertion order, so the sarpras account logs in last.
        val peran = mapOf(
            "guru.siti:guru123" to GuruHomeActivity::class.java, "admin:admin123" to GuruHomeActivity::class.java,
            "tatib:tatib123" to GuruHomeActivity::class.java, "ortu.andi:ortu123" to OrtuHomeActivity::class.java,
            "mbg:mbg123" to MBGHomeActivity::class.java, "petugas.xa:petugas123" to PetugasHomeActivity::class.java,
            "sarpras:sarpras123" to SarprasHomeActivity::class.java
        )
        for ((akun, beranda) in peran) {
            val intent = masuk(akun.substringBefore(':'), akun.substringAfter(':'))
            // The account string is the assertion message, so a failure names the role that went
            // to the wrong home.
            assertEquals(akun, beranda.name, intent.component?.className)
        }
        // These values come from the last login in the loop, the sarpras account.
        assertEquals("204", sesi.getString("USER_ID_GURU", null))
        assertEquals("197901012006041004", sesi.getString("USER_NIP", null))
    }

    @Test
    fun passwordSalahMenampilkanPesanServer() {
        val main = buka(MainActivity::class.java)
        main.findViewById<android.widget.EditText>(R.id.etUsername).setText("admin")
        main.findViewById<android.widget.EditText>(R.id.etPassword).setText("salah")
        klik(main, R.id.btnLogin)
        tungguToast("Username atau password salah")
        // A wrong password starts no activity and stores no role.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(sesi.getString("USER_ROLE", null))
    }

    @Test
    fun cekJaringanMenunjukkanServerTerjangkauAtauTidak() {
        val main = buka(MainActivity::class.java)
        tungguTeks(main.findViewById(R.id.tvProgressPercent), "Koneksi Stable! 100%")
        // Only activities created after this flag is set see the offline state.
        ServerSekolah.terputus = true
        val offline = buka(MainActivity::class.java)
        tungguTeks(offline.findViewById(R.id.tvProgressPercent), "Jaringan Lambat / Offline")
    }

    @Test
    fun berandaMenampilkanPesanGagalSaatServerTakTerjangkau() {
        val beranda = mapOf(
            "0051234501:siswa123" to Triple(HomeActivity::class.java, R.id.tvEmptyAbsensi, "Gagal memuat riwayat"),
            "ortu.andi:ortu123" to Triple(OrtuHomeActivity::class.java, R.id.tvNoData, "Gagal memuat data"),
            "petugas.xa:petugas123" to Triple(PetugasHomeActivity::class.java, R.id.tvEmptyJurnal, "Gagal memuat riwayat"),
            "sarpras:sarpras123" to Triple(SarprasHomeActivity::class.java, R.id.tvEmptyInventaris, "Gagal memuat data"))
        for ((akun, harapan) in beranda) {
            val intent = masuk(akun.substringBefore(':'), akun.substringAfter(':'))
            // The flag is set after login, so login succeeds but the home screen's own load fails.
            ServerSekolah.terputus = true
            val pesan = buka(harapan.first, intent).findViewById<TextView>(harapan.second)
            tungguTeks(pesan, harapan.third)
            assertTrue(akun, pesan.isShown)
            // The flag is cleared again so the next account can log in.
            ServerSekolah.terputus = false
        }
    }

    @Test
    fun sesiTersimpanMelewatiFormDanKeluarMenghapusnya() {
        val beranda = masukKe("sarpras", "sarpras123", SarprasHomeActivity::class.java)
        val lagi = buka(MainActivity::class.java)
        // With a stored session, MainActivity forwards to that role's home and finishes itself.
        assertEquals(SarprasHomeActivity::class.java.name, dibuka(lagi))
        assertTrue(lagi.isFinishing)
        klik(beranda, R.id.btnLogoutBottom)
        assertEquals(MainActivity::class.java.name, dibuka(beranda))
        // Logout empties every session key.
        assertTrue(sesi.all.isEmpty())

        // commit writes synchronously, so the next MainActivity already sees the role. A role that
        // no home serves leaves the login form shown.
        sesi.edit().putString("USER_ROLE", "kepsek").commit() // a role that no home serves
        val tanpaBeranda = buka(MainActivity::class.java)
        assertEquals(View.VISIBLE, tanpaBeranda.findViewById<View>(R.id.etUsername).visibility)
    }
}
