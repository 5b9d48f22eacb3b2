/*
 * Checks the student screens: home with recent attendance and menus, location-based check-in and
 * check-out, school-day rules, attendance and discipline recaps, calendar, announcements, the
 * weekly schedule and the profile. Tests change today's school-day entry, the school's position
 * and the device location in the shared data, then open the attendance screen through the home
 * button so it gets the home screen's intent. Other tests store records through RetrofitClient
 * first and then check how the screens count, colour and order them.
 */
package com.example.manajemensekolah

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CalendarView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.sekolah.HariSekolah
import stubs.sekolah.Jurnal
import stubs.sekolah.ServerSekolah

class SiswaTest : UjiDasar() {

    private val hariIni = LocalDate.now().toString()
    /**
     * Indonesian day name in its normal case, used as the key for today's entry in hari_sekolah.
     */
    private val namaHariIni = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, Locale("id", "ID"))

    private fun beranda() = masukKe("0051234501", "siswa123", HomeActivity::class.java)

    /**
     * Rows of the recent attendance list in display order.
     */
    private fun baris(beranda: Activity) = beranda.findViewById<LinearLayout>(R.id.llRecentAbsensi).let { ll -> (0 until ll.childCount).map { ll.getChildAt(it) } }

    private fun jadwalHariIni(batasMasuk: String) {
        // Replaces today's entry with an effective school day whose check-in deadline is the
        // second argument.
        data.hari_sekolah[namaHariIni] = HariSekolah("Hari Efektif", batasMasuk, "23:59:59", "00:00:00", "23:59:59")
    }

    private fun lokasiPerangkat(lat: Double, lng: Double) {
        val app = RuntimeEnvironment.getApplication()
        // The location permission is granted first, then a GPS fix at the given point is simulated
        // for the screen to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
    }

    private fun absensi(): AbsensiActivity {
        val home = beranda()
        // The click queues the intent for the attendance screen, which is opened with that intent.
        klik(home, R.id.btnPresensiMain)
        // The server is held while the screen opens, so the position comes before its answers, as on a real network
        return synchronized(ServerSekolah) { buka(AbsensiActivity::class.java, shadowOf(home).nextStartedActivity) }
    }

    @Test
    fun berandaMenampilkanLimaAbsensiTerakhirDanMembukaMenu() {
        val home = beranda()
        assertEquals("Andi Pratama", teks(home, R.id.tvWelcome))
        assertEquals("0051234501", teks(home, R.id.tvWelcome3))
        tunggu("riwayat absensi") { baris(home).size == 5 }
        val telat = baris(home).first { it.findViewById<TextView>(R.id.tvTglRekap).text == "2026-12-02" }.findViewById<TextView>(R.id.tvMasuk)
        assertEquals("07:12:40\nTerlambat", telat.text.toString())
        assertEquals(Color.parseColor("#F39C12"), telat.currentTextColor)
        val tepat = baris(home)[0].findViewById<TextView>(R.id.tvMasuk)
        assertEquals("06:48:00\nTepat Waktu", tepat.text.toString())
        assertEquals(Color.parseColor("#27AE60"), tepat.currentTextColor)

        val menu = mapOf(R.id.menuAbsensi to KehadiranActivity::class.java, R.id.menuKedisiplinan to KedisiplinanActivity::class.java,
            R.id.menuKalender to KalenderActivity::class.java, R.id.menuPengumuman to PengumumanActivity::class.java,
            R.id.menuJadwal to JadwalPelajaranActivity::class.java, R.id.btnProfile to ProfileActivity::class.java,
            R.id.btnPresensiMain to AbsensiActivity::class.java)
        periksaMenu(home, menu)
        klik(home, R.id.menuELearning)
        val web = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https", web.data?.scheme)
        klik(home, R.id.btnLogout)
        assertEquals(MainActivity::class.java.name, dibuka(home))
    }

    @Test
    fun absenMasukDiDalamRadiusTercatatDiBeranda() {
        jadwalHariIni("23:59:00")
        data.latitude += 0.0035 // the stored school point lies about 390 m from the built-in one
        lokasiPerangkat(data.latitude, data.longitude)
        val absen = absensi()
        val status = absen.findViewById<TextView>(R.id.tvLocationStatus)
        // The screen must first report the device inside the radius before the check-in button
        // becomes visible and enabled.
        tungguTeks(status, "📍 DI DALAM RADIUS")
        val masuk = absen.findViewById<View>(R.id.btnMasuk)
        tunggu("tombol masuk") { masuk.visibility == View.VISIBLE && masuk.isEnabled }
        masuk.performClick()
        // Toasts are matched by prefix because the success text goes on after these words.
        tunggu("absen masuk") { ShadowToast.getTextOfLatestToast()?.startsWith("Absen masuk berhasil") == true }
        klik(absen, R.id.btnPulang)
        tunggu("absen pulang") { ShadowToast.getTextOfLatestToast()?.startsWith("Absen pulang berhasil") == true }

        val home = buka(HomeActivity::class.java)
        // The home screen loads its list asynchronously; today's row is expected at the top.
        tunggu("baris hari ini") { baris(home).firstOrNull()?.findViewById<TextView>(R.id.tvTglRekap)?.text == hariIni }
        val masukHariIni = baris(home)[0].findViewById<TextView>(R.id.tvMasuk)
        assertTrue(masukHariIni.text.endsWith("Tepat Waktu"))
        assertFalse(baris(home)[0].findViewById<TextView>(R.id.tvPulang).text == "--")
    }

    @Test
    fun absenSetelahBatasMasukTercatatTerlambat() {
        // A deadline of midnight puts any time today after it, so the button offers a late
        // check-in and the record shows as late in orange.
        jadwalHariIni("00:00:00")
        lokasiPerangkat(data.latitude, data.longitude)
        val absen = absensi()
        val masuk = absen.findViewById<TextView>(R.id.btnMasuk)
        tunggu("tombol terlambat") { masuk.text == "MASUK (TERLAMBAT)" && masuk.isEnabled }
        masuk.performClick()
        tunggu("absen masuk") { ShadowToast.getTextOfLatestToast()?.startsWith("Absen masuk berhasil") == true }
        val home = buka(HomeActivity::class.java)
        tunggu("baris terlambat") { baris(home).firstOrNull()?.findViewById<TextView>(R.id.tvMasuk)?.text?.endsWith("Terlambat") == true }
        assertEquals(Color.parseColor("#F39C12"), baris(home)[0].findViewById<TextView>(R.id.tvMasuk).currentTextColor)
    }

    @Test
    fun diLuarRadiusTombolNonaktifDanServerMenolak() {
        jadwalHariIni("23:59:00")
        // Moving 0.01 degree of latitude is roughly 1.1 km, far past the 75 m radius shown on
        // screen.
        lokasiPerangkat(data.latitude + 0.01, data.longitude)
        val absen = absensi()
        tungguTeks(absen.findViewById(R.id.tvLocationStatus), "📍 DI LUAR RADIUS")
        assertFalse(absen.findViewById<View>(R.id.btnMasuk).isEnabled)
        assertTrue(teks(absen, R.id.tvJarakDisplay).endsWith("/ 75 m"))
        // Calling the server directly with the same position shows that the server also rejects
        // it, not only the disabled button.
        val jawab = RetrofitClient.instance.prosesAbsen("0051234501", "masuk", data.latitude + 0.01, data.longitude, "x").execute().body()!!
        assertFalse(jawab.success)
        assertTrue(jawab.message.startsWith("Anda di luar radius sekolah"))
    }

    @Test
    fun hariLiburMenutupPresensiDanKegiatanKhususMembukaPilihan() {
        lokasiPerangkat(data.latitude, data.longitude)
        data.hari_sekolah[namaHariIni] = HariSekolah("Libur Nasional")
        val libur = absensi()
        // A holiday entry closes the system, and the info text ends with that notice.
        tunggu("sistem tutup") { teks(libur, R.id.tvJamInfo).endsWith("SISTEM TUTUP") }
        var n = 0
        // The condition turns true only on its 22nd evaluation, when n is 21, so later updates get
        // that many checks to run before the buttons are checked as still hidden.
        tunggu { n++ > 20 }
        assertEquals(View.GONE, libur.findViewById<View>(R.id.btnMasuk).visibility)
        assertEquals(View.GONE, libur.findViewById<View>(R.id.btnPulang).visibility)

        // A special activity day brings back both buttons and shows the activity choice.
        data.hari_sekolah[namaHariIni] = HariSekolah("Kegiatan Khusus Pramuka")
        val khusus = buka(AbsensiActivity::class.java)
        tunggu("pilihan kegiatan") { khusus.findViewById<View>(R.id.layoutKegiatanKhusus).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, khusus.findViewById<View>(R.id.btnMasuk).visibility)
        assertEquals(View.VISIBLE, khusus.findViewById<View>(R.id.btnPulang).visibility)
    }

    @Test
    fun rekapKehadiranMenghitungCatatanGuru() {
        val home = beranda()
        // The stored izin note raises the izin count to 1, adds a third history row and is shown
        // first.
        val simpan = RetrofitClient.instance.simpanKehadiran("101", "Izin", "Lomba", hariIni, "203", "203", "203").execute().body()!!
        assertTrue(simpan.success)
        klik(home, R.id.menuAbsensi)
        val rekap = buka(KehadiranActivity::class.java, shadowOf(home).nextStartedActivity)
        val riwayat = rekap.findViewById<LinearLayout>(R.id.llRiwayatKehadiran)
        tunggu("riwayat kehadiran") { riwayat.childCount == 3 }
        assertEquals(listOf("1", "1", "0", "1"), listOf(R.id.tvSakit, R.id.tvIzin, R.id.tvDispen, R.id.tvAlfa).map { teks(rekap, it) })
        assertEquals("IZIN", riwayat.getChildAt(0).findViewById<TextView>(R.id.tvKeterangan).text.toString())
    }

    @Test
    fun kedisiplinanMenjumlahPoinDanMenentukanStatus() {
        val home = beranda()
        klik(home, R.id.menuKedisiplinan)
        val intent = shadowOf(home).nextStartedActivity
        val bersih = buka(KedisiplinanActivity::class.java, intent)
        tungguTeks(bersih.findViewById(R.id.tvStatusBadge), "STATUS: Sangat Baik")
        assertEquals("ANDI PRATAMA", teks(bersih, R.id.tvNamaSiswa))
        assertEquals("NISN: 0051234501 | Kelas: X-A", teks(bersih, R.id.tvDetailSiswa))

        // Two violations are stored and each save must report success; together they give a total
        // of 20 and the SP 1 status with two history rows.
        for (poin in listOf("1", "3")) {
            assertTrue(RetrofitClient.instance.simpanPelanggaran("101", poin, hariIni, "203", "203", "203").execute().body()!!.success)
        }
        val sp1 = buka(KedisiplinanActivity::class.java, intent)
        tungguTeks(sp1.findViewById(R.id.tvStatusBadge), "STATUS: Wajib SP 1")
        assertEquals("20", teks(sp1, R.id.tvTotalPoin))
        assertEquals(2, sp1.findViewById<LinearLayout>(R.id.llRiwayatList).childCount)
    }

    @Test
    fun kalenderMenandaiLiburMingguDanHariBiasa() {
        val kalender = buka(KalenderActivity::class.java)
        val view = kalender.findViewById<CalendarView>(R.id.calendarView)
        // The calendar's date listener sits inside a private delegate, so reflection fetches it
        // and the test calls it as a tap on a date would.
        val delegate = ReflectionHelpers.getField<Any>(view, "mDelegate")
        val listener = ReflectionHelpers.getField<CalendarView.OnDateChangeListener>(delegate, "mOnDateChangeListener")
        val tanggal = kalender.findViewById<TextView>(R.id.tvSelectedDate)
        // The month argument is zero-based, so 7 is August and 11 is December, as the expected
        // texts show.
        listener.onSelectedDayChange(view, 2026, 7, 17)
        assertTrue(tanggal.text.endsWith("LIBUR: Hari Kemerdekaan RI (HUT RI ke-81)"))
        listener.onSelectedDayChange(view, 2026, 11, 13)
        assertTrue(tanggal.text.endsWith("LIBUR AKHIR PEKAN (MINGGU)"))
        listener.onSelectedDayChange(view, 2026, 11, 14)
        // A plain weekday shows only the chosen date in long Indonesian form.
        assertEquals("Tanggal dipilih:\nSenin, 14 Desember 2026", tanggal.text.toString())
    }

    @Test
    fun pengumumanTerbaruDiAtas() {
        // An announcement saved today must come first, ahead of the two already listed.
        RetrofitClient.instance.simpanPengumuman("Libur semester mulai 20 Desember.", "202", "Rudi Hartono", hariIni).execute()
        val layar = buka(PengumumanActivity::class.java)
        val rv = layar.findViewById<RecyclerView>(R.id.rvPengumuman)
        tunggu("daftar pengumuman") { rv.adapter?.itemCount == 3 }
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        assertEquals("Libur semester mulai 20 Desember.", rv.getChildAt(0).findViewById<TextView>(R.id.tvIsi).text.toString())
        assertEquals("Oleh: Dewi Kartika", rv.getChildAt(1).findViewById<TextView>(R.id.tvPetugas).text.toString())
    }

    @Test
    fun jadwalPelajaranDariJurnalKelasPekanIni() {
        // Monday of the current week, so the stored journal falls inside the week the schedule
        // shows.
        val senin = LocalDate.now().with(DayOfWeek.MONDAY).toString()
        data.jurnal.add(Jurnal("X-A", senin, "1", "1", "201", "hadir", "Ceramah", "petugas.xa"))
        val home = beranda()
        klik(home, R.id.menuJadwal)
        val jadwal = buka(JadwalPelajaranActivity::class.java, shadowOf(home).nextStartedActivity)
        val tabel = jadwal.findViewById<TableLayout>(R.id.tableJadwal)
        tunggu("grid jadwal") { tabel.childCount == 5 }
        assertEquals("KELAS: X-A", teks(jadwal, R.id.tvKelasHeader))
        // The first cell of row 1 is compared as it stands.
        assertEquals("P", ((tabel.getChildAt(1) as TableRow).getChildAt(0) as TextView).text.toString())
        // Row 2, column 2 holds a cell layout whose first child shows the subject in capitals and
        // whose second shows the teacher.
        val sel = ((tabel.getChildAt(2) as TableRow).getChildAt(2) as LinearLayout).getChildAt(0) as LinearLayout
        assertEquals("MATEMATIKA", (sel.getChildAt(0) as TextView).text.toString())
        assertEquals("Siti Aminah", (sel.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun jadwalTanpaKelasDiSesiMengambilKelasDariServer() {
        masuk("petugas.xa", "petugas123")
        val sesi = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0)
        // With the class removed from the session, the screen has to ask the server for it, and it
        // writes the class back into the session.
        sesi.edit().remove("USER_KELAS").commit()
        val jadwal = buka(JadwalPelajaranActivity::class.java)
        tungguTeks(jadwal.findViewById(R.id.tvKelasHeader), "KELAS: X-A")
        assertEquals("X-A", sesi.getString("USER_KELAS", null))
    }

    @Test
    fun profilSiswaDanGantiFoto() {
        val home = beranda()
        klik(home, R.id.btnProfile)
        val profil = buka(ProfileActivity::class.java, shadowOf(home).nextStartedActivity)
        tungguTeks(profil.findViewById(R.id.tvProfileKelas), "X-A")
        assertEquals("0051234501", teks(profil, R.id.tvProfileNisn))
        assertEquals("2009-03-14", teks(profil, R.id.tvProfileTglLahir))

        // The profile checks run first, then the photo change is driven on the same screen with
        // the id "1".
        unggahFotoDariGaleri(profil, "1")
    }
}
