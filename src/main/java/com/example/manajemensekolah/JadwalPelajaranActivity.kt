/*
 * Shows a weekly timetable grid for the user's class. onCreate reads the class from the USER_DATA
 * preferences; if it is missing, fetchKelasOtomatis asks getJurnalFormData for it by username and
 * caches it. Either path then calls loadJadwal, which hands a successful reply to displayJadwal.
 * displayJadwal rebuilds the rows under the header: one row per jam entry, with one cell for each
 * name in hariUrutan, filled from the matching data item. The progress bar is shown while each
 * request runs, and every callback hides it.
 */
package com.example.manajemensekolah

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JadwalPelajaranActivity : AppCompatActivity() {

    /**
     * Child 0 is the header row, which displayJadwal keeps; every row after it is rebuilt on each
     * load.
     */
    private lateinit var tableJadwal: TableLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvKelasHeader: TextView

    /**
     * Read from preferences and used only in the log line in onCreate.
     */
    private var userRole: String? = null
    /**
     * Filled from preferences or from the API reply; only a non-empty value is ever passed to
     * loadJadwal.
     */
    private var userKelas: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jadwal_pelajaran)

        tableJadwal = findViewById(R.id.tableJadwal)
        progressBar = findViewById(R.id.progressBar)
        tvKelasHeader = findViewById(R.id.tvKelasHeader)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // 1. AMBIL DATA DARI SESSION (SharedPreferences)
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The "" default means a missing key gives an empty string, which isNullOrEmpty below
        // treats as no class, so control goes to fetchKelasOtomatis.
        userRole = sharedPref.getString("USER_ROLE", "")
        userKelas = sharedPref.getString("USER_KELAS", "")

        Log.d("JadwalActivity", "Role: $userRole, Kelas: $userKelas")

        // 2. Jika kelas sudah ada di session, langsung load jadwalnya.
        if (!userKelas.isNullOrEmpty()) {
            tvKelasHeader.text = "KELAS: $userKelas"
            // The isNullOrEmpty check above rules out null, so the assertion holds.
            loadJadwal(userKelas!!)
        } else {
            // Jika kelas belum ada di session, ambil dari API
            fetchKelasOtomatis()
        }
    }

    private fun fetchKelasOtomatis() {
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Turns a null from getString into "", so the request always gets a String, even an empty
        // one.
        val username = sharedPref.getString("USER_USERNAME", "") ?: ""

        progressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().getJurnalFormData(username)
            .enqueue(object : Callback<JurnalFormDataResponse> {
                override fun onResponse(call: Call<JurnalFormDataResponse>, response: Response<JurnalFormDataResponse>) {
                    // Hidden before branching so that every response outcome clears the spinner.
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful && response.body() != null) {
                        // A null or empty user_kelas leaves userKelas unchanged, shows the
                        // fallback header and loads no schedule.
                        val kelasApi = response.body()?.user_kelas

                        if (!kelasApi.isNullOrEmpty()) {
                            userKelas = kelasApi
                            tvKelasHeader.text = "KELAS: $userKelas"

                            // Simpan kelas ke session
                            sharedPref.edit().putString("USER_KELAS", kelasApi).apply()

                            // userKelas was just set to the non-empty kelasApi, so the assertion
                            // holds.
                            loadJadwal(userKelas!!)
                        } else {
                            tvKelasHeader.text = "KELAS: TIDAK TERDETEKSI"
                            Toast.makeText(this@JadwalPelajaranActivity, "Data kelas tidak ditemukan.", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Reached on a non-2xx status or an empty body; no schedule is requested.
                        tvKelasHeader.text = "KELAS: ERROR"
                    }
                }
                override fun onFailure(call: Call<JurnalFormDataResponse>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    tvKelasHeader.text = "KELAS: ERROR"
                }
            })
    }

    private fun loadJadwal(kelas: String) {
        // An empty class sends no request and leaves the table as it was.
        if (kelas.isEmpty()) return

        progressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().getJadwalPelajaran(kelas)
            .enqueue(object : Callback<JadwalPelajaranResponse> {
                override fun onResponse(call: Call<JadwalPelajaranResponse>, response: Response<JadwalPelajaranResponse>) {
                    progressBar.visibility = View.GONE
                    // Both an HTTP success and success == true in the body are needed; a 200 reply
                    // with success false shows the toast instead.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // The ?.success == true check already proved the body is non-null.
                        displayJadwal(response.body()!!)
                    } else {
                        Toast.makeText(this@JadwalPelajaranActivity, "Jadwal belum tersedia untuk kelas $kelas", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<JadwalPelajaranResponse>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@JadwalPelajaranActivity, "Kesalahan jaringan.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun displayJadwal(data: JadwalPelajaranResponse) {
        // Hapus sisa baris lama (sisakan header di index 0)
        val childCount = tableJadwal.childCount
        if (childCount > 1) {
            // Removing from index 1 keeps the header. For example, 9 children give removeViews(1,
            // 8). Without this step, rows from earlier loads would pile up.
            tableJadwal.removeViews(1, childCount - 1)
        }

        // A null jam returns after the clear, leaving only the header. A null data list is treated
        // as empty, which gives rows with blank day cells.
        val listJamMaster = data.jam ?: return
        val scheduledData = data.data ?: emptyList()

        // Fixed column order. Each row gets the jam cell, the time cell, then one cell per entry
        // here, so seven cells in all.
        val hariUrutan = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat")

        for (masterJam in listJamMaster) {
            val tableRow = TableRow(this)

            val tvJamKe = TextView(this).apply {
                // A jam_ke of "0" is shown as "P"; every other value is shown as it is.
                text = if (masterJam.jam_ke == "0") "P" else masterJam.jam_ke
                gravity = Gravity.CENTER; setPadding(8, 24, 8, 24)
                setTextColor(Color.parseColor("#334155")); setTypeface(null, Typeface.BOLD); textSize = 13f
            }
            tableRow.addView(tvJamKe)

            val tvWaktu = TextView(this).apply {
                // take(5) keeps the first five characters, so "07:30:00" becomes "07:30"; a null
                // time shows "00:00".
                val mStart = masterJam.mulai?.take(5) ?: "00:00"
                val mEnd = masterJam.selesai?.take(5) ?: "00:00"
                text = "$mStart\n$mEnd"
                gravity = Gravity.CENTER; setPadding(8, 8, 8, 8)
                setTextColor(Color.parseColor("#64748b")); textSize = 10f
            }
            tableRow.addView(tvWaktu)

            hariUrutan.forEach { targetHari ->
                val activeSchedule = scheduledData.find { item ->
                    item.jam_ke == masterJam.jam_ke && item.hari.lowercase() == targetHari.lowercase()
                }

                val cellContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER; setPadding(4, 4, 4, 4)
                    // Zero width with weight 1 splits the row's leftover width equally among the
                    // day cells.
                    layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                }

                if (activeSchedule != null) {
                    // When nama_mapel is null or empty, the cell shows kategori instead. If both
                    // are null, the text is null and the cell shows nothing.
                    val isMapel = !activeSchedule.nama_mapel.isNullOrEmpty()

                    // Container dalam
                    val innerContainer = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                        setPadding(4, 4, 4, 4)
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    }

                    val tvMapel = TextView(this).apply {
                        text = (if (isMapel) activeSchedule.nama_mapel else activeSchedule.kategori)?.uppercase()
                        setTextColor(Color.parseColor("#1e293b")); textSize = 9f; setTypeface(null, Typeface.BOLD)
                        gravity = Gravity.CENTER; setLineSpacing(0f, 1.1f)
                    }
                    innerContainer.addView(tvMapel)

                    val tvGuru = TextView(this).apply {
                        // Falls back to username when nama_guru is null or empty.
                        text = if (!activeSchedule.nama_guru.isNullOrEmpty()) activeSchedule.nama_guru else activeSchedule.username
                        setTextColor(Color.parseColor("#64748b")); textSize = 8f; gravity = Gravity.CENTER; setPadding(0,4,0,0)
                    }
                    innerContainer.addView(tvGuru)

                    cellContainer.addView(innerContainer)
                } else {
                    // An empty slot gets a 48dp spacer (96px at density 2.0), so rows without
                    // lessons keep their height.
                    cellContainer.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)) })
                }
                tableRow.addView(cellContainer)
            }
            tableJadwal.addView(tableRow)
        }
    }

    /**
     * toInt truncates, so 48dp at density 2.625 gives 126.0, which becomes 126px.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
