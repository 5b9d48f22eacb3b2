/*
 * Checks the facilities, cleanliness and school meal screens: grouped inventory on the facilities
 * home, inventory input and damage reports, cleanliness scoring with its recap, and meal reception
 * and container return with photos. Each test drives a screen, first triggering its validation
 * toasts with incomplete input, then completing the form and checking the stored records and the
 * refreshed history. Photos are supplied by potret, which answers the screen's camera request by
 * writing a small PNG into the file the request names.
 */
package com.example.manajemensekolah

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.sekolah.Absen

class SarprasMbgTest : UjiDasar() {

    /**
     * ISO form of today's date, used for records that must count as today's.
     */
    private val hariIni = LocalDate.now().toString()

    private fun anak(ll: LinearLayout) = (0 until ll.childCount).map { ll.getChildAt(it) }

    /**
     * Text of one view inside a list row, found by id.
     */
    private fun teksBaris(baris: View, id: Int) = baris.findViewById<TextView>(id).text.toString()

    // The camera app writes the photo into the file that the intent's EXTRA_OUTPUT names.
    // FileProvider caches its roots statically, and each Robolectric test has its own data folder.
    private fun potret(layar: Activity, tombol: Int) {
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        klik(layar, tombol)
        val kamera = shadowOf(layar).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.intent.action)
        // The output Uri is created by the screen itself; writing an 8 by 8 PNG through the
        // content resolver fills the file it points at.
        val keluaran = kamera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        layar.contentResolver.openOutputStream(keluaran)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries no data intent, since the photo already sits in the file named by
        // EXTRA_OUTPUT.
        shadowOf(layar).receiveResult(kamera.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun berandaSarprasMengelompokkanInventarisPerLokasi() {
        val home = masukKe("sarpras", "sarpras123", SarprasHomeActivity::class.java)
        val daftar = home.findViewById<LinearLayout>(R.id.llInventarisList)
        // Each location adds a header TextView and then a group layout holding its items, so two
        // locations give four children: header, group, header, group.
        tunggu("inventaris") { daftar.childCount == 4 }
        assertEquals("📍 Kelas X-A (2 Barang)", (daftar.getChildAt(0) as TextView).text.toString())
        assertEquals("📍 Laboratorium Fisika (1 Barang)", (daftar.getChildAt(2) as TextView).text.toString())
        val grup = daftar.getChildAt(1) as LinearLayout
        assertEquals(View.GONE, grup.visibility)
        // Clicking a header toggles the visibility of the group right after it; a second click
        // hides it again.
        daftar.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, grup.visibility)
        val kondisi = anak(grup).map { it.findViewById<TextView>(R.id.tvKondisi) }
        // Badge backgrounds are compared by the drawable resource they were created from, one
        // entry per item in the group.
        assertEquals(listOf(R.drawable.bg_badge_green, R.drawable.bg_badge_orange), kondisi.map { shadowOf(it.background).createdFromResId })
        daftar.getChildAt(0).performClick()
        assertEquals(View.GONE, grup.visibility)

        val menu = mapOf(R.id.menuInventaris to InventarisActivity::class.java, R.id.menuKebersihan to KebersihanInputActivity::class.java,
            R.id.menuPelanggaran to InputPelanggaranActivity::class.java, R.id.menuPengumuman to InputPengumumanActivity::class.java)
        periksaMenu(home, menu)
    }

    @Test
    fun inputInventarisSarprasMasukRiwayatnya() {
        masuk("sarpras", "sarpras123")
        val layar = buka(InventarisActivity::class.java)
        val riwayat = layar.findViewById<LinearLayout>(R.id.llHistoryList)
        // The history holds only this user's own entries, two before any input.
        tunggu("riwayat sendiri") { riwayat.childCount == 2 }
        klik(layar, R.id.btnModeInput)
        assertEquals(View.VISIBLE, layar.findViewById<View>(R.id.cvInputForm).visibility)
        klik(layar, R.id.btnSimpan)
        tungguToast("Lokasi dan Nama Barang wajib diisi!")

        pilih(layar.findViewById(R.id.acLokasi), "Laboratorium Fisika")
        pilih(layar.findViewById(R.id.acNamaBarang), "Proyektor")
        layar.findViewById<EditText>(R.id.etMerk).setText("BenQ")
        // Only the count in good condition is filled in, and it shows as "3 Buah" on the new row.
        layar.findViewById<EditText>(R.id.etBaik).setText("3")
        klik(layar, R.id.btnSimpan)
        tungguToast("Data inventaris tersimpan")
        assertEquals(View.VISIBLE, layar.findViewById<View>(R.id.llHistoryContainer).visibility)
        tunggu("riwayat baru") { riwayat.childCount == 3 }
        // The new entry is appended at the end of the history, at index 2 after the two existing
        // rows.
        val baru = riwayat.getChildAt(2)
        assertEquals("Proyektor", teksBaris(baru, R.id.tvNamaBarang))
        assertEquals("3 Buah", teksBaris(baru, R.id.tvJumlah))
        assertEquals("Merk: BenQ", teksBaris(baru, R.id.tvMerk))
    }

    @Test
    fun guruMelaporkanSatuUnitRusakLewatLabel() {
        val home = masukKe("guru.siti", "guru123", GuruHomeActivity::class.java)
        home.getSharedPreferences("USER_DATA", 0).edit().remove("USER_ID_GURU").commit() // a session with only the user id
        klik(home, R.id.menuInventaris)
        val layar = buka(InventarisActivity::class.java, shadowOf(home).nextStartedActivity)
        // Opened from a teacher's home, the inventory screen switches to the damage report form,
        // where a label number must be chosen.
        assertEquals("Laporan Kerusakan", teks(layar, R.id.tvHeaderTitle))
        pilih(layar.findViewById(R.id.acLokasi), "Kelas X-A")
        pilih(layar.findViewById(R.id.acNamaBarang), "Meja Siswa")
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih Nomor Label Barang!")

        // a label picked for another item is not kept once the item changes and a label is typed in
        pilih(layar.findViewById(R.id.acLabel), "MJ-XA-01")
        pilih(layar.findViewById(R.id.acNamaBarang), "Proyektor")
        layar.findViewById<AutoCompleteTextView>(R.id.acLabel).setText("MJ-XA-02")
        // The expected toast has the same text as the earlier one, so the toast record is reset
        // and the wait can only pass on a new toast.
        ShadowToast.reset()
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih Nomor Label Barang!")
        pilih(layar.findViewById(R.id.acNamaBarang), "Meja Siswa")

        // Only a label chosen from the list for the current item is accepted for saving.
        pilih(layar.findViewById(R.id.acLabel), "MJ-XA-02")
        klik(layar, R.id.btnSimpan)
        tungguToast("Laporan kerusakan terkirim ke Sarpras")
        assertTrue(layar.isFinishing)
        // Saving marks that one label as damaged, adds one damage report naming the label and
        // sends one message to the facilities number whose text names the label, item, location
        // and reporter.
        assertEquals("Rusak", data.inventaris[0].labels.first { it.label_full == "MJ-XA-02" }.kondisi)
        assertEquals("Rusak: MJ-XA-02", data.laporan_kerusakan.single().kondisi)
        assertEquals(data.no_wa_sarpras, data.outbox.single().no_hp)
        assertTrue(data.outbox.single().isi.contains("MJ-XA-02 (Meja Siswa, Kelas X-A) dilaporkan rusak oleh Siti Aminah"))
    }

    @Test
    fun penilaianKebersihanLengkapTampilDiRekap() {
        val layar = buka(KebersihanInputActivity::class.java)
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih ruang/kelas terlebih dahulu")
        pilih(layar.findViewById(R.id.autoCompleteRuang), "Kelas X-B")
        // Radio ids read as indicator_value, so these pick values 4, 5, 3 and 4 for the first four
        // indicators.
        val nilai = listOf(R.id.rb1_4, R.id.rb2_5, R.id.rb3_3, R.id.rb4_4)
        nilai.forEach { layar.findViewById<RadioButton>(it).isChecked = true }
        klik(layar, R.id.btnSimpan)
        // With one indicator still empty the save is refused.
        tungguToast("Semua indikator harus diisi nilai 1-5")
        // The fifth indicator gets 2, so the total is 4 + 5 + 3 + 4 + 2 = 18, the value checked in
        // the recap.
        layar.findViewById<RadioButton>(R.id.rb5_2).isChecked = true
        klik(layar, R.id.btnSimpan)
        tungguToast("Berhasil simpan penilaian kebersihan")
        assertTrue(layar.isFinishing)

        val rekap = buka(KebersihanRekapActivity::class.java)
        val rv = rekap.findViewById<RecyclerView>(R.id.rvRekapKebersihan)
        tunggu("rekap") { rv.adapter?.itemCount == 1 }
        // An unspecified measure followed by a fixed layout lets the RecyclerView create its row
        // views, so getChildAt has a row to read.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        assertEquals("Kelas X-B", teksBaris(rv.getChildAt(0), R.id.tvNamaRuang))
        assertEquals("Total: 18", teksBaris(rv.getChildAt(0), R.id.tvTotal))
    }

    @Test
    fun berandaMbgMenghitungSiswaHadirPerKelas() {
        // Three check-ins are stored for today, one of them late; the per-class counts below
        // include all three, so a late check-in still counts as present.
        data.absen.add(Absen("101", hariIni, "06:50:00", "Masuk (Tepat Waktu)"))
        data.absen.add(Absen("103", hariIni, "06:58:00", "Masuk (Tepat Waktu)"))
        data.absen.add(Absen("102", hariIni, "07:20:00", "Masuk (Terlambat)"))
        val home = masukKe("mbg", "mbg123", MBGHomeActivity::class.java)
        val rekap = home.findViewById<LinearLayout>(R.id.llRekapSiswa)
        tunggu("rekap mbg") { rekap.childCount == 3 }
        // Each row is read as label=value, one per class, including a class with nobody present.
        assertEquals(listOf("X-A=2 Siswa", "X-B=1 Siswa", "XI-A=0 Siswa"), anak(rekap).map { "${teksBaris(it, R.id.tvLabel)}=${teksBaris(it, R.id.tvValue)}" })
        klik(home, R.id.menuPenerimaan)
        assertEquals(InputPenerimaanMBGActivity::class.java.name, dibuka(home))
        klik(home, R.id.menuPengembalian)
        assertEquals(InputPengembalianMBGActivity::class.java.name, dibuka(home))
        klik(home, R.id.btnLogout)
        assertEquals(MainActivity::class.java.name, dibuka(home))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun penerimaanMbgDenganDuaFoto() {
        masuk("mbg", "mbg123")
        val layar = buka(InputPenerimaanMBGActivity::class.java)
        val riwayat = layar.findViewById<LinearLayout>(R.id.llRiwayat)
        tunggu("riwayat penerimaan") { riwayat.childCount == 1 }
        layar.findViewById<EditText>(R.id.etJmlTerima).setText("150")
        layar.findViewById<EditText>(R.id.etJmlKembali).setText("0")
        layar.findViewById<EditText>(R.id.etNamaPengirim).setText("Dapur SPPG 2")
        // Only the arrival photo is taken before the first save, so the save is refused until the
        // menu photo is taken as well.
        potret(layar, R.id.btnAmbilFotoKedatangan)
        klik(layar, R.id.btnSimpan)
        tungguToast("Foto kedatangan dan foto menu wajib diambil")
        potret(layar, R.id.btnAmbilFotoMenu)
        klik(layar, R.id.btnSimpan)
        tungguToast("Penerimaan MBG tersimpan")
        tunggu("riwayat baru") { riwayat.childCount == 2 }
        // The new entry appears at index 0, above the older one.
        assertEquals("Dapur SPPG 2", teksBaris(riwayat.getChildAt(0), R.id.tvNamaHistory))
        assertEquals("Diterima: 150 | Kembali: 0", teksBaris(riwayat.getChildAt(0), R.id.tvSubHistory))
        // The stored file names start with a prefix for each kind of photo.
        with(data.penerimaan_mbg.last()) { assertTrue(foto_kedatangan.startsWith("kedatangan_") && foto_menu.startsWith("menu_")) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pengembalianWadahDenganFotoPengambilan() {
        masuk("mbg", "mbg123")
        val layar = buka(InputPengembalianMBGActivity::class.java)
        val riwayat = layar.findViewById<LinearLayout>(R.id.llRiwayat)
        tunggu("riwayat pengembalian") { riwayat.childCount == 1 }
        layar.findViewById<EditText>(R.id.etJmlKembali).setText("148")
        layar.findViewById<EditText>(R.id.etNamaPenerima).setText("Pak Darto")
        // Saving before the pickup photo is taken is refused.
        klik(layar, R.id.btnSimpan)
        tungguToast("Foto pengambilan wajib diambil")
        potret(layar, R.id.btnAmbilFotoPengambilan)
        klik(layar, R.id.btnSimpan)
        tungguToast("Pengembalian wadah tersimpan")
        tunggu("riwayat baru") { riwayat.childCount == 2 }
        // As on the reception screen, the newest return is shown first.
        assertEquals("Pak Darto", teksBaris(riwayat.getChildAt(0), R.id.tvNamaHistory))
        assertEquals("Wadah kembali: 148", teksBaris(riwayat.getChildAt(0), R.id.tvSubHistory))
    }
}
