package com.example.manajemensekolah

import android.os.Bundle
import android.view.View
import android.widget.CalendarView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Labels a tapped date as a listed holiday, a Sunday or an ordinary day, and colours the text to
 * match.
 */
class KalenderActivity : AppCompatActivity() {

    private lateinit var calendarView: CalendarView
    private lateinit var tvSelectedDate: TextView
    private lateinit var btnNavHome: View

    // --- DAFTAR HARI LIBUR ---
    // KODE: "Tanggal-Bulan" -> NAMA LIBUR
    // Bulan dimulai dari 1 (Januari = 01)
    private val holidays = mapOf(
        // Januari
        "01-01" to "Tahun Baru 2026 Masehi",
        "29-01" to "Tahun Baru Imlek 2577 Kongzili",

        // Februari
        "15-02" to "Isra Mikraj Nabi Muhammad SAW",

        // Maret
        "20-03" to "Hari Raya Idul Fitri 1447 H",
        "21-03" to "Hari Raya Idul Fitri 1447 H",
        "22-03" to "Hari Suci Nyepi (Tahun Baru Saka 1948)",

        // April
        "03-04" to "Wafat Yesus Kristus",
        "05-04" to "Hari Paskah",

        // Mei
        "01-05" to "Hari Buruh Internasional",
        "14-05" to "Kenaikan Yesus Kristus",
        "27-05" to "Hari Raya Waisak 2570 BE",

        // Juni
        "01-06" to "Hari Lahir Pancasila",
        "27-06" to "Hari Raya Idul Adha 1447 H",

        // Juli
        "17-07" to "Tahun Baru Islam 1448 H",

        // Agustus
        "17-08" to "Hari Kemerdekaan RI (HUT RI ke-81)",

        // September
        "25-09" to "Maulid Nabi Muhammad SAW",

        // Desember
        "25-12" to "Hari Raya Natal"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kalender)

        calendarView = findViewById(R.id.calendarView)
        tvSelectedDate = findViewById(R.id.tvSelectedDate)
        btnNavHome = findViewById(R.id.btnNavHome)

        // Setup Format Tanggal Indonesia
        val localeID = Locale("id", "ID")
        // This sets the default locale for the whole process, and it stays in effect after this
        // screen closes.
        Locale.setDefault(localeID)

        // Set Listener Saat Tanggal Dipilih
        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            // Ingat: Bulan di Java/Kotlin dimulai dari 0 (Januari = 0)
            val calendar = Calendar.getInstance()
            // CalendarView gives a zero-based month, as Calendar expects, so it goes in unchanged.
            // Only the map key adds 1, so 5 March gives "05-03".
            calendar.set(year, month, dayOfMonth)

            // Kunci untuk pengecekan daftar libur (Contoh: "01-01")
            // Kita tambah 1 karena month mulai dari 0
            val dateKey = String.format(localeID, "%02d-%02d", dayOfMonth, month + 1)

            // Format Tampilan (Contoh: "Senin, 1 Januari 2026")
            val sdf = SimpleDateFormat("EEEE, d MMMM yyyy", localeID)
            val formattedDate = sdf.format(calendar.time)

            // --- LOGIKA CEK LIBUR ---
            val holidayName = holidays[dateKey]
            val isSunday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

            // Holiday keys have no year, so a listed date counts as a holiday in every year. A
            // listed date that falls on Sunday shows its holiday name, not the weekend label.
            if (holidayName != null) {
                // JIKA TANGGAL MERAH (Ada nama liburnya)
                tvSelectedDate.text = "$formattedDate\n\n\uD83D\uDD34 LIBUR: $holidayName"
                tvSelectedDate.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            } else if (isSunday) {
                // JIKA HARI MINGGU
                tvSelectedDate.text = "$formattedDate\n\n\uD83D\uDD34 LIBUR AKHIR PEKAN (MINGGU)"
                tvSelectedDate.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            } else {
                // JIKA HARI KERJA BIASA
                tvSelectedDate.text = "Tanggal dipilih:\n$formattedDate"
                // Kembalikan ke warna primary
                tvSelectedDate.setTextColor(ContextCompat.getColor(this, R.color.primary))
            }
        }

        // Closing this screen returns to the previous one instead of starting a new home screen.
        btnNavHome.setOnClickListener { finish() }
    }
}
