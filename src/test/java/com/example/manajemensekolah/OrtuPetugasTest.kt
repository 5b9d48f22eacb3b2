/*
 * Checks the parent and staff screens against server data that each test seeds or edits first,
 * through RetrofitClient calls or the shared data lists. A test opens a screen, waits for its
 * asynchronous lists or labels to fill, then compares texts, colours, session values and the
 * intents that buttons start. The saving screens are checked in two steps: the expected toast must
 * appear and the stored record must hold exactly the chosen values, before a newly opened home
 * screen shows that record.
 */
package com.example.manajemensekolah

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrtuPetugasTest : UjiDasar() {

    /**
     * ISO form of today's date, so records saved with it count as today's on the screens under
     * test.
     */
    private val hariIni = LocalDate.now().toString()

    /**
     * Direct children of a layout in display order; nested views are not included.
     */
    private fun anak(ll: LinearLayout) = (0 until ll.childCount).map { ll.getChildAt(it) }

    /**
     * Spinner entries as strings, read from the adapter rather than from the drawn views.
     */
    private fun isi(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    @Test
    fun berandaOrtuMenampilkanRiwayatAnakDanMembukaMenu() {
        val home = masukKe("ortu.andi", "ortu123", OrtuHomeActivity::class.java)
        assertEquals("BAMBANG PRATAMA", teks(home, R.id.tvParentName))
        val riwayat = home.findViewById<LinearLayout>(R.id.llRiwayatAnak)
        tunggu("riwayat anak") { riwayat.childCount == 5 }
        assertEquals("ANDI PRATAMA", teks(home, R.id.tvChildName))
        // Logging in as a parent stores the child's id in the USER_DATA preferences, and the
        // navigation intents below carry the same id.
        assertEquals("101", home.getSharedPreferences("USER_DATA", 0).getString("USER_ID_SISWA", null))
        // A history row with no leave time must show the placeholder "--" rather than an empty
        // field.
        val belumPulang = anak(riwayat).first { it.findViewById<TextView>(R.id.tvTglRekap).text == "2026-12-03" }
        assertEquals("--", belumPulang.findViewById<TextView>(R.id.tvPulang).text.toString())

        klik(home, R.id.btnNavPoin)
        // nextStartedActivity takes the oldest queued intent, so reading it right after each click
        // pairs every button with its own intent.
        val poin = shadowOf(home).nextStartedActivity
        assertEquals(PelanggaranActivity::class.java.name, poin.component?.className)
        assertEquals("101", poin.getStringExtra("ID_SISWA"))
        klik(home, R.id.btnNavKehadiran)
        val hadir = shadowOf(home).nextStartedActivity
        assertEquals(RekapKehadiranOrtuActivity::class.java.name, hadir.component?.className)
        assertEquals("101", hadir.getStringExtra("ID_SISWA"))
        klik(home, R.id.btnNavLogout)
        assertEquals(MainActivity::class.java.name, dibuka(home))
    }

    @Test
    fun poinAnakDenganStatusnya() {
        // A violation for this student is stored before the screen opens, so the total, status,
        // row count and red colour below all include it.
        RetrofitClient.instance.simpanPelanggaran("104", "4", hariIni, "203", "203", "203").execute()
        val layar = buka(PelanggaranActivity::class.java, Intent().putExtra("ID_SISWA", "104"))
        tungguTeks(layar.findViewById(R.id.tvStatusBadge), "STATUS: Wajib SP 2")
        assertEquals("45", teks(layar, R.id.tvTotalPoin))
        assertEquals("DIMAS SAPUTRA", teks(layar, R.id.tvNamaSiswa))
        assertEquals(3, layar.findViewById<LinearLayout>(R.id.llRiwayatList).childCount)
        assertEquals(Color.parseColor("#dc3545"), layar.findViewById<TextView>(R.id.tvTotalPoin).currentTextColor)
    }

    @Test
    fun rekapKehadiranAnakDenganWarnaStatus() {
        val layar = buka(RekapKehadiranOrtuActivity::class.java, Intent().putExtra("ID_SISWA", "101"))
        val riwayat = layar.findViewById<LinearLayout>(R.id.llRiwayatKehadiran)
        tunggu("riwayat") { riwayat.childCount == 2 }
        // Counts are compared in the fixed order sakit, izin, dispen, alfa.
        assertEquals(listOf("1", "0", "0", "1"), listOf(R.id.tvSakit, R.id.tvIzin, R.id.tvDispen, R.id.tvAlfa).map { teks(layar, it) })
        // Maps each row's status text to the fill colour of its badge; the cast and the non-null
        // colour assume a GradientDrawable with a solid colour, and two rows with the same text
        // would keep only the later one.
        val warna = anak(riwayat).associate {
            val tv = it.findViewById<TextView>(R.id.tvKeterangan)
            tv.text.toString() to (tv.background as GradientDrawable).color!!.defaultColor
        }
        assertEquals(mapOf("ALFA" to Color.parseColor("#E74C3C"), "SAKIT" to Color.parseColor("#3498DB")), warna)
    }

    @Test
    fun berandaPetugasMenampilkanJurnalHariIni() {
        // Logging in before any journal exists shows the empty message; the two journals are saved
        // afterwards and a second home screen is opened so it loads them.
        val kosong = masukKe("petugas.xa", "petugas123", PetugasHomeActivity::class.java)
        tungguTeks(kosong.findViewById(R.id.tvEmptyJurnal), "Belum ada aktivitas hari ini")
        RetrofitClient.instance.simpanJurnal("1", "1", "201", "hadir", "Ceramah", "petugas.xa", "X-A").execute()
        RetrofitClient.instance.simpanJurnal("2", "2", "203", "absen", "Tugas Mandiri", "petugas.xa", "X-A").execute()
        val home = buka(PetugasHomeActivity::class.java)
        val daftar = home.findViewById<LinearLayout>(R.id.llRecentJurnal)
        tunggu("jurnal hari ini") { daftar.childCount == 2 }
        val status = anak(daftar).map { it.findViewById<TextView>(R.id.tvStatusJurnal) }
        assertEquals(listOf("HADIR", "ABSEN"), status.map { it.text.toString() })
        // Status colour follows the status: green for hadir and red for absen, in the order the
        // journals were saved.
        assertEquals(listOf(Color.parseColor("#27AE60"), Color.parseColor("#EF4444")), status.map { it.currentTextColor })
        assertEquals("Jam ke-1", anak(daftar)[0].findViewById<TextView>(R.id.tvJamJurnal).text.toString())

        val menu = mapOf(R.id.menuJurnal to InputJurnalActivity::class.java, R.id.menuPiket to GuruPiketActivity::class.java,
            R.id.menuJadwalPetugas to JadwalPelajaranActivity::class.java)
        periksaMenu(home, menu)
        klik(home, R.id.btnLogoutBottom)
        assertEquals(MainActivity::class.java.name, dibuka(home))
    }

    @Test
    fun jurnalKelasTersimpanDanTampilDiBeranda() {
        // Only the session is set up here, so the journal screen reads the class from it and shows
        // it in its header.
        masuk("petugas.xa", "petugas123")
        val layar = buka(InputJurnalActivity::class.java)
        tungguTeks(layar.findViewById(R.id.tvKelasHeader), "KELAS: X-A")
        val jam = layar.findViewById<Spinner>(R.id.spinnerJam)
        assertEquals(listOf("Jam ke-0", "Jam ke-1", "Jam ke-2", "Jam ke-3"), isi(jam))
        val mapel = layar.findViewById<AutoCompleteTextView>(R.id.acMapel)
        assertEquals(listOf("Matematika", "Bahasa Indonesia", "Pembiasaan Pagi", "Upacara Bendera"), (0 until mapel.adapter.count).map { mapel.adapter.getItem(it) })

        pilih(mapel, "Matematika")
        pilih(layar.findViewById(R.id.acGuru), "Siti Aminah")
        // Index 2 is "Jam ke-2", because the list starts at Jam ke-0; the stored jam_ke is
        // therefore "2".
        jam.setSelection(2)
        val metode = layar.findViewById<Spinner>(R.id.spinnerMetode)
        layar.findViewById<Spinner>(R.id.spinnerKbm).setSelection(2)
        // Choosing KBM index 2 replaces the method list with the choices for an absent teacher,
        // which arrives after the selection is handled, so the wait checks the adapter and its
        // items.
        tunggu("metode guru absen") { metode.adapter != null && isi(metode) == listOf("Tugas Mandiri", "Diganti Guru Lain") }
        assertEquals(View.VISIBLE, layar.findViewById<View>(R.id.layoutMetode).visibility)
        metode.setSelection(1)
        klik(layar, R.id.btnSimpan)
        tungguToast("Jurnal berhasil disimpan")
        assertTrue(layar.isFinishing)
        // single() fails unless exactly one journal was stored, and the listed fields must match
        // what was picked on the form.
        with(data.jurnal.single()) { assertEquals(listOf("X-A", "2", "1", "201", "absen", "Diganti Guru Lain"), listOf(kelas, jam_ke, id_mapel, id_guru, kbm, metode_detail)) }

        val home = buka(PetugasHomeActivity::class.java)
        val daftar = home.findViewById<LinearLayout>(R.id.llRecentJurnal)
        tunggu("jurnal di beranda") { daftar.childCount == 1 }
        assertEquals("Matematika", daftar.getChildAt(0).findViewById<TextView>(R.id.tvMapelJurnal).text.toString())
    }

    @Test
    fun statusKbmPembiasaanMemilihMetodeTetapDanIsianDiperiksa() {
        masuk("petugas.xa", "petugas123")
        val layar = buka(InputJurnalActivity::class.java)
        tungguTeks(layar.findViewById(R.id.tvKelasHeader), "KELAS: X-A")
        // With nothing chosen the KBM status is checked first, before subject and teacher.
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih status KBM terlebih dahulu")

        pilih(layar.findViewById(R.id.acMapel), "Pembiasaan Pagi")
        val kbm = layar.findViewById<Spinner>(R.id.spinnerKbm)
        val metode = layar.findViewById<Spinner>(R.id.spinnerMetode)
        kbm.setSelection(1)
        // For this subject the method list switches to the two accompaniment choices and the first
        // one is preselected.
        tunggu("metode pembiasaan") { metode.adapter != null && isi(metode) == listOf("Didampingi", "Tidak Didampingi") }
        assertEquals("Didampingi", metode.selectedItem)

        // The subject was picked but no teacher, so saving stops at the list check and nothing is
        // stored.
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih Mata Pelajaran dan Guru dari daftar")
        assertTrue(data.jurnal.isEmpty())
    }

    @Test
    fun guruPiketSeninSampaiJumatDanLaporanWhatsApp() {
        // Removing one day's entries leaves that day's header in the list, followed by a
        // placeholder text row.
        data.piket.removeAll { it.hari == "Selasa" }
        val layar = buka(GuruPiketActivity::class.java)
        val daftar = layar.findViewById<LinearLayout>(R.id.llPiketList)
        tunggu("daftar piket") { daftar.childCount > 0 }
        // Only header rows contain tvHari; the nullable lookup returns null for the others, so
        // mapNotNull keeps just the day names.
        val hari = anak(daftar).mapNotNull { it.findViewById<TextView?>(R.id.tvHari)?.text?.toString() }
        assertEquals(listOf("SENIN", "SELASA", "RABU", "KAMIS", "JUMAT"), hari)
        val selasa = anak(daftar).indexOfFirst { it.findViewById<TextView?>(R.id.tvHari)?.text == "SELASA" }
        assertEquals("Belum ada petugas", (daftar.getChildAt(selasa + 1) as TextView).text.toString())

        // Today's day name in Indonesian, upper-cased to match the headers.
        val namaHariIni = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, Locale("id", "ID")).uppercase()
        var hariBaris = ""
        val tombol = mutableMapOf<String, ImageButton>()
        // hariBaris carries the last header seen, so every teacher row is tied to the day above
        // it; rows without a report button are skipped.
        for (v in anak(daftar)) {
            v.findViewById<TextView?>(R.id.tvHari)?.let { hariBaris = it.text.toString() }
            val wa = v.findViewById<ImageButton?>(R.id.btnWhatsApp) ?: continue
            // The day name is the assertion message, and a report button is enabled exactly when
            // its row belongs to today.
            assertEquals(hariBaris, hariBaris == namaHariIni, wa.isEnabled)
            tombol["$hariBaris ${v.findViewById<TextView>(R.id.tvNamaGuru).text}"] = wa
        }
        // A teacher with a phone number on file gets one message in the outbox; the teacher
        // clicked next has none, so the toast reports it and the outbox stays at one entry.
        tombol.getValue("SENIN Siti Aminah").performClick()
        tungguToast("Laporan berhasil dikirim!")
        assertEquals("081322220001", data.outbox.single().no_hp)
        tombol.getValue("KAMIS Agus Salim").performClick()
        tungguToast("Nomor WhatsApp tidak tersedia")
        assertEquals(1, data.outbox.size)
    }
}
