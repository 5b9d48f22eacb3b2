/*
 * Robolectric tests for the teacher-side screens. They cover the teacher home dashboard (profile,
 * counts, top violators, per-class chart, attendance pie, birthdays), attendance, violation and
 * announcement input, the cleanliness recap, and the teacher profile. Each test first adjusts the
 * seeded records in data, or saves through RetrofitClient.instance with execute(), then opens a
 * screen. Because execute() runs synchronously, the records exist before the screen loads. The
 * tests then wait for the views to fill and check both the text shown and the records that were
 * stored.
 */
package com.example.manajemensekolah

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.sekolah.Guru
import stubs.sekolah.Siswa

class GuruTest : UjiDasar() {

    /**
     * Today in ISO yyyy-MM-dd form, the form the save calls take as their date argument.
     */
    private val hariIni = LocalDate.now().toString()

    private fun isiRv(rv: RecyclerView): List<View> {
        // With no real drawing, a RecyclerView creates no child rows until it is measured and laid
        // out. The tall 1080x4000 box leaves room for every row these tests expect.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun teksBaris(baris: View, id: Int) = baris.findViewById<TextView>(id).text.toString()

    @Test
    fun berandaGuruMenampilkanProfilDanDasbor() {
        // The NIP is changed before login so the test can check that the home screen both shows it
        // and stores it in the session.
        data.guru.first { it.id_guru == "202" }.nip = "197512122000031099"
        RetrofitClient.instance.simpanPelanggaran("101", "4", hariIni, "202", "202", "202").execute()
        val home = masukKe("admin", "admin123", GuruHomeActivity::class.java)
        tungguTeks(home.findViewById(R.id.tvWelcome3), "NIP: 197512122000031099")
        assertEquals("Rudi Hartono", teks(home, R.id.tvWelcome))
        // The session must hold the same NIP that is displayed.
        assertEquals("197512122000031099", home.getSharedPreferences("USER_DATA", 0).getString("USER_NIP", null))
        tungguTeks(home.findViewById(R.id.tvStatSiswa), "4")
        assertEquals(listOf("5", "3", "9"), listOf(R.id.tvStatGuru, R.id.tvStatRombel, R.id.tvStatUser).map { teks(home, it) })

        // Maps each menu view id to the activity it is expected to open.
        val menu = mapOf(R.id.menuKehadiran to InputKehadiranActivity::class.java, R.id.menuPelanggaran to InputPelanggaranActivity::class.java,
            R.id.menuInfo to InputPengumumanActivity::class.java, R.id.menuKebersihan to KebersihanRekapActivity::class.java,
            R.id.menuInventaris to InventarisActivity::class.java, R.id.btnProfile to ProfileGuruActivity::class.java)
        periksaMenu(home, menu)
        klik(home, R.id.btnLogoutTop)
        // Logging out must lead back to the login activity.
        assertEquals(MainActivity::class.java.name, dibuka(home))
    }

    @Test
    fun topPelanggarTanpaYangSudahDitindaklanjutiDanGrafikPerKelas() {
        // Four violations are saved today: student 101 twice, and 102 and 103 once each.
        for ((siswa, poin) in listOf("101" to "4", "101" to "3", "102" to "1", "103" to "2")) {
            RetrofitClient.instance.simpanPelanggaran(siswa, poin, hariIni, "203", "203", "203").execute()
        }
        // The added class has no violations. Because exactly three bars are asserted, each
        // labelled with a seeded class, the added class gets no bar.
        data.kelas.add("XII-A")
        val home = masukKe("tatib", "tatib123", GuruHomeActivity::class.java)
        val top = home.findViewById<LinearLayout>(R.id.llTopPelanggaran)
        tunggu("top pelanggar") { top.childCount > 0 }
        val nama = (0 until top.childCount).map { teksBaris(top.getChildAt(it), R.id.tvNama) }
        // The top list holds exactly three students in a fixed order. The first row carries 40
        // points.
        assertEquals(listOf("Andi Pratama", "Bunga Lestari", "Citra Ayu"), nama)
        assertEquals("40 Poin", teksBaris(top.getChildAt(0), R.id.tvPoin))

        val chart = home.findViewById<BarChart>(R.id.chartPelanggaranKelas)
        val set = chart.data!!.dataSets[0]
        // The bars are ordered by count, highest first. X-B and XI-A both have 2, so their order
        // is not fixed; that is why their labels are compared as a set.
        assertEquals(listOf(3f, 2f, 2f), set.entries.map { it.y })
        assertEquals("X-A", chart.xAxis.valueFormatter.getFormattedValue(0f))
        assertEquals(setOf("X-B", "XI-A"), setOf(chart.xAxis.valueFormatter.getFormattedValue(1f), chart.xAxis.valueFormatter.getFormattedValue(2f)))
        // The first two bars must have these exact colours.
        assertEquals(Color.rgb(255, 0, 0), set.colors[0])
        assertEquals(Color.rgb(170, 84, 0), set.colors[1])
    }

    @Test
    fun kehadiranHariIniHanyaIrisanBukanNol() {
        val home = masukKe("guru.siti", "guru123", GuruHomeActivity::class.java)
        val pie = home.findViewById<PieChart>(R.id.chartKehadiranPie)
        tungguTeks(home.findViewById(R.id.tvStatSiswa), "4")
        // Before any attendance record, the pie has no data at all, rather than slices of zero.
        assertNull(pie.data)
        // Three records for today: two Sakit and one Dispen.
        RetrofitClient.instance.simpanKehadiran("101", "Sakit", "", hariIni, "201", "201", "201").execute()
        RetrofitClient.instance.simpanKehadiran("102", "Sakit", "", hariIni, "201", "201", "201").execute()
        RetrofitClient.instance.simpanKehadiran("103", "Dispen", "", hariIni, "201", "201", "201").execute()
        // Tapping the home menu reloads the dashboard so the new records appear.
        klik(home, R.id.menuHome)
        tungguTeks(home.findViewById(R.id.tvHadirSakit), "2")
        assertEquals(listOf("0", "1", "0"), listOf(R.id.tvHadirIzin, R.id.tvHadirDispen, R.id.tvHadirAlfa).map { teks(home, it) })
        // Only statuses with a non-zero count become slices, so Izin and Alfa, both 0, are left
        // out.
        assertEquals(listOf("Sakit", "Dispen"), pie.data!!.dataSets[0].entries.map { it.label })
    }

    @Test
    fun ulangTahunHariIniDapatDiberiUcapanOlehAdmin() {
        // Moving six months always gives a different month, so the month and day can never match
        // today whatever the year.
        val bukanHariIni = LocalDate.now().plusMonths(6).withYear(1980).toString() // no seeded birthday falls today
        data.guru.forEach { it.tgl_lahir = bukanHariIni }
        data.siswa.forEach { it.tgl_lahir = bukanHariIni }
        // Exactly one teacher and one student get today's month and day, which makes two birthday
        // rows.
        data.guru.first { it.id_guru == "201" }.tgl_lahir = LocalDate.now().withYear(1980).toString()
        data.siswa.first { it.id_siswa == "103" }.tgl_lahir = LocalDate.now().withYear(2009).toString()
        val guru = masukKe("guru.siti", "guru123", GuruHomeActivity::class.java)
        val daftarGuru = guru.findViewById<LinearLayout>(R.id.llUltahList)
        // The list has three children: the one at index 0 plus the two birthday rows read at
        // indexes 1 and 2.
        tunggu("daftar ultah") { daftarGuru.childCount == 3 }
        // For a plain teacher account, the send button on a birthday row is hidden.
        assertEquals(View.GONE, daftarGuru.getChildAt(1).findViewById<View>(R.id.btnKirimUltah).visibility)

        val admin = masukKe("admin", "admin123", GuruHomeActivity::class.java)
        val daftar = admin.findViewById<LinearLayout>(R.id.llUltahList)
        tunggu("daftar ultah admin") { daftar.childCount == 3 }
        assertEquals("2", teks(admin, R.id.tvCountUltah))
        // The two rows may come in either order, so the teacher's row is found by name.
        val siti = (1..2).map { daftar.getChildAt(it) }.first { teksBaris(it, R.id.tvNamaUltah) == "Siti Aminah" }
        assertEquals("Guru", teksBaris(siti, R.id.tvLevelUltah))
        siti.findViewById<View>(R.id.btnKirimUltah).performClick()
        tungguToast("Berhasil dikirim!")
        // Sending stores exactly one outbox message, addressed to the teacher's phone number.
        assertEquals("081322220001", data.outbox.single().no_hp)
        // After sending, the teacher's row must show the already-sent marker.
        tunggu("sudah dikirim") {
            (1 until daftar.childCount).map { daftar.getChildAt(it) }.any {
                teksBaris(it, R.id.tvNamaUltah) == "Siti Aminah" && it.findViewById<View>(R.id.tvSudahKirim).visibility == View.VISIBLE
            }
        }
        val citra = (1..2).map { daftar.getChildAt(it) }.first { teksBaris(it, R.id.tvNamaUltah) == "Citra Ayu" }
        citra.findViewById<View>(R.id.btnKirimUltah).performClick()
        // The student has no phone number, so the send is refused with a toast and no message is
        // stored.
        tungguToast("Nomor HP tidak tersedia")
    }

    @Test
    fun inputKehadiranTersimpanDanDuplikatDitolak() {
        // This adds a second student with the same name as a seeded one. Picking list position 1
        // must save the added one, which the id 105 check confirms.
        data.siswa.add(Siswa("105", "Bunga Lestari", "0051234505", "XI-A", "2009-01-05"))
        masuk("tatib", "tatib123")
        val layar = buka(InputKehadiranActivity::class.java)
        assertEquals(View.VISIBLE, layar.findViewById<View>(R.id.inputCard).visibility)
        pilih(layar.findViewById(R.id.autoCompleteSiswa), "Bunga Lestari", 1)
        layar.findViewById<RadioButton>(R.id.rbSakit).isChecked = true
        layar.findViewById<EditText>(R.id.etKeterangan).setText("Demam")
        klik(layar, R.id.btnSimpan)
        val rv = layar.findViewById<RecyclerView>(R.id.rvRecentKehadiran)
        tunggu("riwayat hari ini") { rv.adapter?.itemCount == 1 }
        val baris = isiRv(rv)[0]
        assertEquals("SAKIT", teksBaris(baris, R.id.tvStatusHistory))
        assertEquals("Demam", teksBaris(baris, R.id.tvSubHistory))
        assertEquals("Sakit", data.kehadiran.last().status_hadir)
        assertEquals("105", data.kehadiran.last().id_siswa)

        pilih(layar.findViewById(R.id.autoCompleteSiswa), "Bunga Lestari", 1)
        layar.findViewById<RadioButton>(R.id.rbSakit).isChecked = true
        klik(layar, R.id.btnSimpan)
        // Reporting the same status for the same student on the same day is refused.
        tungguToast("Status 'Sakit' sudah dilaporkan untuk siswa ini hari ini!")

        // a name typed over the picked one is the student saved
        pilih(layar.findViewById(R.id.autoCompleteSiswa), "Andi Pratama")
        // The text is overwritten after the pick without choosing from the list.
        layar.findViewById<AutoCompleteTextView>(R.id.autoCompleteSiswa).setText("Citra Ayu")
        layar.findViewById<RadioButton>(R.id.rbIzin).isChecked = true
        klik(layar, R.id.btnSimpan)
        tunggu("kehadiran kedua") { data.kehadiran.size == 5 }
        // Id 103 belongs to the typed name, not to the student picked just before.
        assertEquals("103", data.kehadiran.last().id_siswa)
    }

    @Test
    fun inputKehadiranMenolakIsianKurangDanHanyaDaftarUntukGuru() {
        masuk("admin", "admin123")
        val layar = buka(InputKehadiranActivity::class.java)
        klik(layar, R.id.btnSimpan)
        // With nothing entered, the first check is the student choice.
        tungguToast("Pilih siswa dari daftar")
        pilih(layar.findViewById(R.id.autoCompleteSiswa), "Andi Pratama")
        klik(layar, R.id.btnSimpan)
        // With a student chosen but no status, the save is refused with a status prompt.
        tungguToast("Pilih status")

        masuk("guru.siti", "guru123")
        val guru = buka(InputKehadiranActivity::class.java)
        // For a plain teacher account the input card is hidden and the screen works only as
        // history.
        assertEquals(View.GONE, guru.findViewById<View>(R.id.inputCard).visibility)
        assertEquals("Riwayat Kehadiran Siswa", teks(guru, R.id.tvHeaderTitle))
    }

    @Test
    fun inputPelanggaranDenganBobotDanDuplikatDitolak() {
        // This adds a second student with the same name as a seeded one; position 1 selects the
        // added record.
        data.siswa.add(Siswa("105", "Dimas Saputra", "0041234505", "XI-B", "2008-02-10"))
        masuk("tatib", "tatib123")
        val layar = buka(InputPelanggaranActivity::class.java)
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih siswa dan jenis pelanggaran!")
        val siswa = layar.findViewById<AutoCompleteTextView>(R.id.autoCompleteSiswa)
        val poin = layar.findViewById<AutoCompleteTextView>(R.id.autoCompletePoin)
        pilih(siswa, "Dimas Saputra", 1)
        pilih(poin, "Membolos")
        // Picking a violation shows its weight from the point master.
        assertEquals("Bobot Poin: 15", teks(layar, R.id.tvBobotInfo))
        // Passing false leaves the dropdown closed. The edited text no longer matches any entry,
        // so the save is refused.
        poin.setText("Membolos lagi", false) // no longer an entry of the list
        klik(layar, R.id.btnSimpan)
        tungguToast("Pilih siswa dan jenis pelanggaran!")
        pilih(poin, "Membolos")
        klik(layar, R.id.btnSimpan)
        val rv = layar.findViewById<RecyclerView>(R.id.rvRecentPelanggaran)
        tunggu("riwayat pelanggaran") { rv.adapter?.itemCount == 1 }
        assertEquals("MEMBOLOS", teksBaris(isiRv(rv)[0], R.id.tvStatusHistory))
        // The history row's subtitle shows the weight.
        assertEquals("15", teksBaris(isiRv(rv)[0], R.id.tvSubHistory))
        assertEquals("105", data.pelanggaran.last().id_siswa)

        pilih(siswa, "Dimas Saputra", 1)
        pilih(poin, "Membolos")
        klik(layar, R.id.btnSimpan)
        // The same violation for the same student on the same day is refused.
        tungguToast("Pelanggaran 'Membolos' sudah dilaporkan untuk siswa ini hari ini!")

        // a name typed over the picked one is the student saved
        pilih(siswa, "Andi Pratama")
        siswa.setText("Bunga Lestari")
        pilih(poin, "Membolos")
        klik(layar, R.id.btnSimpan)
        tunggu("pelanggaran kedua") { data.pelanggaran.size == 5 }
        // Id 102 belongs to the typed name, not to the student picked first.
        assertEquals("102", data.pelanggaran.last().id_siswa)
    }

    @Test
    fun pengumumanBaruDiAtasDanIsiKosongDitolak() {
        masuk("admin", "admin123")
        val layar = buka(InputPengumumanActivity::class.java)
        val rv = layar.findViewById<RecyclerView>(R.id.rvRecentPengumuman)
        // Two announcements exist before the test adds one.
        tunggu("pengumuman terakhir") { rv.adapter?.itemCount == 2 }
        klik(layar, R.id.btnSimpan)
        // Blank content is refused before any request is made.
        tungguToast("Isi pengumuman tidak boleh kosong")
        layar.findViewById<EditText>(R.id.etIsiPengumuman).setText("Rapat wali murid hari Sabtu.")
        klik(layar, R.id.btnSimpan)
        tungguToast("Pengumuman berhasil dikirim")
        // The new announcement is listed first, under the logged-in user's name.
        assertEquals("Rapat wali murid hari Sabtu.", teksBaris(isiRv(rv)[0], R.id.tvSubHistory))
        assertEquals("Rudi Hartono", teksBaris(isiRv(rv)[0], R.id.tvNamaHistory))

        val daftar = buka(PengumumanActivity::class.java).findViewById<RecyclerView>(R.id.rvPengumuman)
        // The student-facing list then holds three entries, with the newest first.
        tunggu("pengumuman siswa") { daftar.adapter?.itemCount == 3 }
        assertEquals("Rapat wali murid hari Sabtu.", teksBaris(isiRv(daftar)[0], R.id.tvIsi))
    }

    @Test
    fun rekapKebersihanHariIniDanTanggalLain() {
        // Scores for room 3 add up to 5+5+4+4+3 = 21, the total the recap row must show.
        RetrofitClient.instance.simpanKebersihan("3", 5, 5, 4, 4, 3, "Joko Susilo").execute()
        val layar = buka(KebersihanRekapActivity::class.java)
        val rv = layar.findViewById<RecyclerView>(R.id.rvRekapKebersihan)
        tunggu("rekap hari ini") { rv.adapter?.itemCount == 1 }
        assertEquals(hariIni, teks(layar, R.id.tvTanggal))
        assertEquals("Laboratorium Fisika", teksBaris(isiRv(rv)[0], R.id.tvNamaRuang))
        assertEquals("Total: 21", teksBaris(isiRv(rv)[0], R.id.tvTotal))

        klik(layar, R.id.tvTanggal)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so 11 selects December.
        dialog.updateDate(2026, 11, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The records seeded for that date give two rows.
        tunggu("rekap 1 Desember") { rv.adapter?.itemCount == 2 }
        assertEquals("2026-12-01", teks(layar, R.id.tvTanggal))
        // The first row's first item shows the Kaca score.
        assertEquals("Kaca: 4", teksBaris(isiRv(rv)[0], R.id.tvI1))
    }

    @Test
    fun profilGuruDanGantiFoto() {
        data.guru.add(Guru("4", "Agus Wibowo", "199105052020121004", "1991-05-05")) // a teacher id equal to Siti's user id
        val home = masukKe("guru.siti", "guru123", GuruHomeActivity::class.java)
        klik(home, R.id.btnProfile)
        // The profile is opened with the intent the home screen started, so it gets the same
        // extras.
        val profil = buka(ProfileGuruActivity::class.java, shadowOf(home).nextStartedActivity)
        tungguTeks(profil.findViewById(R.id.tvProfileNip), "198003022005012001")
        assertEquals("081322220001", teks(profil, R.id.tvProfileNoHp))
        assertEquals("1980-03-02", teks(profil, R.id.tvProfileTglLahir))

        // The NIP is changed on the server side before the upload. The profile only shows the new
        // value if it reloads after uploading.
        data.guru.first { it.id_guru == "201" }.nip = "198003022005012999"
        unggahFotoDariGaleri(profil, "4")
        tungguTeks(profil.findViewById(R.id.tvProfileNip), "198003022005012999")
    }
}
