/*
 * Builds a teacher's home dashboard from cached login data and two network calls. onCreate reads
 * the "USER_DATA" preferences, binds every view, fills the name and NIP header, wires the menu
 * buttons, and then calls refreshData. The same refresh also runs on resume, on a swipe and on the
 * Home menu. refreshData starts two independent Retrofit calls. The profile call rewrites the
 * header and stores the new values back into preferences, while the dashboard call fills the
 * stats, the top-violation list, the per-class bar chart, the attendance pie and the birthday
 * list. Birthday rows can send a greeting through kirimUcapanUltah, which refreshes everything on
 * success.
 */
package com.example.manajemensekolah

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.imageview.ShapeableImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GuruHomeActivity : AppCompatActivity() {

    private lateinit var tvWelcome: TextView
    private lateinit var tvWelcome3: TextView // NIP Header
    private lateinit var ivUserFoto: ShapeableImageView
    private lateinit var btnLogoutTop: ImageView

    // Menus
    private lateinit var menuHome: LinearLayout
    private lateinit var menuKehadiran: LinearLayout // Lapor
    private lateinit var menuPelanggaran: LinearLayout
    private lateinit var menuInfo: LinearLayout
    private lateinit var menuKebersihan: LinearLayout // Riwayat
    private lateinit var btnProfile: LinearLayout // Bottom Nav Profile

    /**
     * Shared progress indicator: only the dashboard call turns it on and off, so it does not
     * reflect whether the profile call has finished.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // Stats
    private lateinit var tvStatSiswa: TextView
    private lateinit var tvStatGuru: TextView
    private lateinit var tvStatRombel: TextView
    private lateinit var tvStatUser: TextView

    // Top Pelanggaran
    private lateinit var llTopPelanggaran: LinearLayout
    private lateinit var tvEmptyTop: TextView

    // Data
    private lateinit var sharedPref : SharedPreferences
    /**
     * Id sent to the profile endpoint, resolved once in onCreate from USER_ID_GURU with USER_ID as
     * fallback; it may still end up empty.
     */
    private var currentIdGuru: String? = null
    /**
     * Lowercased role from preferences, compared against "admin" and "tatib" to decide who sees
     * the send-greeting button on birthday rows.
     */
    private var userLevel: String? = null

    // Charts
    private lateinit var chartPelanggaranKelas: BarChart
    private lateinit var tvTitleBarChart: TextView

    // Chart Kehadiran Pie
    private lateinit var chartKehadiranPie: PieChart
    private lateinit var tvHadirSakit: TextView
    private lateinit var tvHadirIzin: TextView
    private lateinit var tvHadirDispen: TextView
    private lateinit var tvHadirAlfa: TextView

    // Ultah Views
    private lateinit var cardUltah: View
    private lateinit var tvCountUltah: TextView
    private lateinit var llUltahList: LinearLayout
    private lateinit var tvEmptyUltah: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guru_home)

        // The same preferences object is read here, updated by the profile callback and cleared on
        // logout, so all three go through this one field.
        sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        // Ambil Data User dari SharedPreferences
        val userName = sharedPref.getString("USER_NAME", "Guru")
        val userNip = sharedPref.getString("USER_NIP", "-")
        val userFoto = sharedPref.getString("USER_FOTO", "")

        // Ambil ID Guru Login (USER_ID)
        val idLogin = sharedPref.getString("USER_ID", "")

        // getString can return null or "" here; both count as missing in the fallback below.
        currentIdGuru = sharedPref.getString("USER_ID_GURU", "")
        val role = sharedPref.getString("USER_ROLE", "")
        // Lowercasing makes the role check in displayUltah case-insensitive, so stored values like
        // "Admin" or "TATIB" still match; a null role stays null and matches nothing.
        userLevel = role?.lowercase()

        // Example: USER_ID_GURU "" and USER_ID "17" gives "17"; if both are empty,
        // loadTeacherProfile skips the request entirely.
        currentIdGuru = if (!currentIdGuru.isNullOrEmpty()) currentIdGuru else idLogin

        // Bind Views
        tvWelcome = findViewById(R.id.tvWelcome)
        tvWelcome3 = findViewById(R.id.tvWelcome3)
        ivUserFoto = findViewById(R.id.ivUserFoto)
        btnLogoutTop = findViewById(R.id.btnLogoutTop)

        menuHome = findViewById(R.id.menuHome)
        menuKehadiran = findViewById(R.id.menuKehadiran)
        menuPelanggaran = findViewById(R.id.menuPelanggaran)
        menuInfo = findViewById(R.id.menuInfo)
        menuKebersihan = findViewById(R.id.menuKebersihan)
        btnProfile = findViewById(R.id.btnProfile)

        swipeRefresh = findViewById(R.id.swipeRefresh)

        tvStatSiswa = findViewById(R.id.tvStatSiswa)
        tvStatGuru = findViewById(R.id.tvStatGuru)
        tvStatRombel = findViewById(R.id.tvStatRombel)
        tvStatUser = findViewById(R.id.tvStatUser)

        llTopPelanggaran = findViewById(R.id.llTopPelanggaran)
        tvEmptyTop = findViewById(R.id.tvEmptyTop)

        chartPelanggaranKelas = findViewById(R.id.chartPelanggaranKelas)
        tvTitleBarChart = findViewById(R.id.tvTitleBarChart)

        // Pie Chart Init
        chartKehadiranPie = findViewById(R.id.chartKehadiranPie)
        tvHadirSakit = findViewById(R.id.tvHadirSakit)
        tvHadirIzin = findViewById(R.id.tvHadirIzin)
        tvHadirDispen = findViewById(R.id.tvHadirDispen)
        tvHadirAlfa = findViewById(R.id.tvHadirAlfa)

        cardUltah = findViewById(R.id.cardUltah)
        tvCountUltah = findViewById(R.id.tvCountUltah)
        llUltahList = findViewById(R.id.llUltahList)
        tvEmptyUltah = findViewById(R.id.tvEmptyUltah)

        // Set Data Awal
        tvWelcome.text = userName

        // The stored default for a missing NIP is "-", so both the default and an empty value fall
        // through to the plain dash instead of showing "NIP: -".
        if (!userNip.isNullOrEmpty() && userNip != "-") {
            tvWelcome3.text = "NIP: $userNip"
        } else {
            // Tanpa NIP tampilkan tanda strip
            tvWelcome3.text = "-"
        }

        // A swipe already shows the spinner, which is why loadDashboardData only sets isRefreshing
        // when it is not yet on.
        swipeRefresh.setOnRefreshListener {
            refreshData()
        }

        // Load Foto dengan Glide tanpa cache
        val headers = LazyHeaders.Builder()
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            .build()

        // With no stored photo file name no request is made, and the image view keeps whatever its
        // layout defines; the placeholder is only used while a real load is pending.
        if (!userFoto.isNullOrEmpty()) {
            val fotoUrl = "https://school-app.example/manajemen/uploads/profil/" + userFoto

            // Both disk and memory caches are skipped, so a photo replaced under the same file
            // name is fetched again on every onCreate; the request carries the browser-style
            // User-Agent header built above.
            Glide.with(this)
                .load(GlideUrl(fotoUrl, headers))
                .diskCacheStrategy(DiskCacheStrategy.NONE) // Disable Cache
                .skipMemoryCache(true)                     // Skip Memory
                .placeholder(R.drawable.ic_person)
                .circleCrop()
                .into(ivUserFoto)
        }

        // --- CLICK LISTENERS ---
        menuKehadiran.setOnClickListener {
            startActivity(Intent(this, InputKehadiranActivity::class.java))
        }
        menuPelanggaran.setOnClickListener {
            startActivity(Intent(this, InputPelanggaranActivity::class.java))
        }
        menuInfo.setOnClickListener {
            startActivity(Intent(this, InputPengumumanActivity::class.java))
        }
        menuKebersihan.setOnClickListener {
            startActivity(Intent(this, KebersihanRekapActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.menuInventaris).setOnClickListener {
            startActivity(Intent(this, InventarisActivity::class.java))
        }

        btnProfile.setOnClickListener {
            startActivity(Intent(this, ProfileGuruActivity::class.java))
        }

        // Tapping Home scrolls back to the top and reloads both calls; the safe call makes the
        // scroll a no-op if the layout has no such scroll view.
        menuHome.setOnClickListener {
            findViewById<NestedScrollView>(R.id.nestedScrollView)?.smoothScrollTo(0, 0)
            refreshData()
        }

        // LOGOUT Logic
        btnLogoutTop.setOnClickListener {
            // Clearing wipes every key in USER_DATA, including the ids and role read in onCreate,
            // so the next screen starts with no cached user.
            val editor = sharedPref.edit()
            editor.clear()
            editor.apply()
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops every activity in the task before
            // MainActivity starts, so Back cannot return to this dashboard after logout.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }

        // Load Data
        refreshData()
    }

    /**
     * Because this runs after every return to the screen, coming back from any input screen opened
     * by the menus reloads the dashboard with the newest data.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * The two calls complete in no fixed order and write to different views, so neither depends on
     * the other's result.
     */
    private fun refreshData() {
        loadTeacherProfile(currentIdGuru)
        loadDashboardData()
    }

    // Fungsi Load Profil Guru (untuk update NIP dan nama dari API)
    private fun loadTeacherProfile(idGuru: String?) {
        // Skips the request when no id could be resolved; the header then keeps the values taken
        // from preferences.
        if (idGuru.isNullOrEmpty()) return

        val client = RetrofitClient.getInstance()
        client.getProfilGuru(idGuru).enqueue(object : Callback<ProfilGuruResponse> {
            override fun onResponse(call: Call<ProfilGuruResponse>, response: Response<ProfilGuruResponse>) {
                // Requires both an HTTP success and success == true in the body; anything else,
                // including a null body, leaves the header unchanged without a message.
                if (response.isSuccessful && response.body()?.success == true) {
                    val p = response.body()!!

                    // Update tvWelcome3 (NIP) dari API jika NIP tersedia
                    if (!p.nip.isNullOrEmpty()) {
                        tvWelcome3.text = "NIP: ${p.nip}"
                        // Simpan NIP baru ke SharedPref agar konsisten nanti
                        sharedPref.edit().putString("USER_NIP", p.nip).apply()
                    }

                    if (!p.nama_guru.isNullOrEmpty()) {
                        tvWelcome.text = p.nama_guru
                        // Update nama di shared pref juga pakai data terbaru
                        sharedPref.edit().putString("USER_NAME", p.nama_guru).apply()
                    }
                }
            }
            override fun onFailure(call: Call<ProfilGuruResponse>, t: Throwable) {
                Log.e("GuruHome", "Error profile: ${t.message}")
            }
        })
    }

    private fun loadDashboardData() {
        if (!swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = true
        val client = RetrofitClient.getInstance()
        client.getGuruDashboard().enqueue(object : Callback<GuruDashboardResponse> {
            override fun onResponse(call: Call<GuruDashboardResponse>, response: Response<GuruDashboardResponse>) {
                // The spinner is stopped before the success check, so it also stops for error
                // responses, which leave the earlier values on screen.
                swipeRefresh.isRefreshing = false

                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()!!

                    // A missing stats block leaves the four counters as they were instead of
                    // resetting them.
                    data.stats?.let {
                        tvStatSiswa.text = it.total_siswa.toString()
                        tvStatGuru.text = it.total_guru.toString()
                        tvStatRombel.text = it.total_rombel.toString()
                        tvStatUser.text = it.total_user.toString()
                    }

                    // Null lists become empty lists, so each display routine runs its own empty
                    // state, such as clearing a chart or showing a "no data" text, instead of
                    // keeping stale rows.
                    displayTopPelanggaran(data.top_pelanggaran ?: emptyList())
                    setupPelanggaranBarChart(data.pelanggaran_kelas ?: emptyList())
                    setupKehadiranChart(data.kehadiran_hari_ini)
                    displayUltah(data.data_ultah ?: emptyList())
                }
            }
            override fun onFailure(call: Call<GuruDashboardResponse>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                Log.e("GuruHome", "Error: ${t.message}")
            }
        })
    }

    // --- ULTAH LIST  ---
    private fun displayUltah(list: List<UltahData>) {
        // Card selalu muncul
        cardUltah.visibility = View.VISIBLE
        // The count covers every birthday entry, including those whose greeting was already sent.
        tvCountUltah.text = list.size.toString()

        // Bersihkan list tapi JANGAN buang tvEmptyUltah (removeAllViews lalu addView lagi)
        llUltahList.removeAllViews()
        // Re-adding the empty-state text first keeps it at index 0, so the inflated rows are
        // appended below it.
        llUltahList.addView(tvEmptyUltah)

        if (list.isEmpty()) {
            tvEmptyUltah.visibility = View.VISIBLE
        } else {
            tvEmptyUltah.visibility = View.GONE

            val inflater = LayoutInflater.from(this)
            list.forEachIndexed { index, item ->
                val itemView = inflater.inflate(R.layout.item_ultah_minimal, llUltahList, false)

                val tvRank = itemView.findViewById<TextView>(R.id.tvRankUltah)
                val tvNama = itemView.findViewById<TextView>(R.id.tvNamaUltah)
                val tvLevel = itemView.findViewById<TextView>(R.id.tvLevelUltah)
                val btnKirim = itemView.findViewById<ImageButton>(R.id.btnKirimUltah)
                val tvSudahKirim = itemView.findViewById<TextView>(R.id.tvSudahKirim)

                // Ranks are 1-based and follow the order the server returned; the list is not
                // sorted here.
                tvRank.text = (index + 1).toString()
                tvNama.text = item.nama
                tvLevel.text = item.level // Menggunakan variable level

                // Three row states: already sent shows the sent label; not sent and role admin or
                // tatib shows the button; any other role sees neither.
                if (item.sudah_dikirim) {
                    btnKirim.visibility = View.GONE
                    tvSudahKirim.visibility = View.VISIBLE
                } else {
                    if (userLevel == "admin"|| userLevel == "tatib") {
                        btnKirim.visibility = View.VISIBLE
                        tvSudahKirim.visibility = View.GONE

                        btnKirim.setOnClickListener {
                            // The lambda captures this row's item, so each button sends the name
                            // and phone of its own row.
                            kirimUcapanUltah(item)
                        }
                    } else {

                        btnKirim.visibility = View.GONE
                        tvSudahKirim.visibility = View.GONE
                    }
                }
                llUltahList.addView(itemView)
            }
        }
    }

    private fun kirimUcapanUltah(data: UltahData) {
        // Null and empty phone numbers both stop here with a toast, and no request is sent.
        if (data.no_hp.isNullOrEmpty()) {
            Toast.makeText(this, "Nomor HP tidak tersedia", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "Mengirim ucapan...", Toast.LENGTH_SHORT).show()
        val client = RetrofitClient.getInstance()

        client.kirimUltah(data.nama, data.no_hp).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@GuruHomeActivity, "Berhasil dikirim!", Toast.LENGTH_SHORT).show()
                    // A full refresh rebuilds the birthday list from the server's sudah_dikirim
                    // flags, which is how the button turns into the sent label.
                    refreshData()
                } else {
                    // For non-2xx responses the body is null, so the generic text is shown; a 2xx
                    // with success false shows the server's message if it has one.
                    val msg = response.body()?.message ?: "Gagal mengirim"
                    Toast.makeText(this@GuruHomeActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                Toast.makeText(this@GuruHomeActivity, "Kesalahan jaringan: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun displayTopPelanggaran(list: List<TopPelanggaranData>) {
        // Every old row is removed, but tvEmptyTop is only toggled; its position depends on the
        // layout, not on this container.
        llTopPelanggaran.removeAllViews()

        // Sembunyikan pelanggaran yang sudah ditindaklanjuti
        val filteredList = list.filter {

            // Status is trimmed and lowercased before comparing. Example: " Sudah " becomes
            // "sudah" and is hidden, while "Belum" or a null status (treated as "") stays in the
            // list.
            val status = it.status_tindak_lanjut?.trim()?.lowercase() ?: ""
            status != "sudah"
        }

        if (filteredList.isEmpty()) {
            tvEmptyTop.visibility = View.VISIBLE
        } else {
            tvEmptyTop.visibility = View.GONE
            val inflater = LayoutInflater.from(this)
            // Shows at most the first three remaining entries in server order, ranked 1 to 3 after
            // the hidden ones are removed.
            filteredList.take(3).forEachIndexed { index, item ->
                val itemView = inflater.inflate(R.layout.item_top_siswa, llTopPelanggaran, false)
                itemView.findViewById<TextView>(R.id.tvRank).text = (index + 1).toString()
                itemView.findViewById<TextView>(R.id.tvNama).text = item.nama_siswa
                itemView.findViewById<TextView>(R.id.tvKelas).text = item.kelas
                itemView.findViewById<TextView>(R.id.tvPoin).text = "${item.total_poin} Poin"
                llTopPelanggaran.addView(itemView)
            }
        }
    }

    // --- GRAFIK BATANG (Totalan) ---
    private fun setupPelanggaranBarChart(dataList: List<PelanggaranKelasData>) {
        // Filter hanya yang jumlah > 0 dan sort dari tertinggi ke terendah
        val filteredList = dataList
            .filter { it.jumlah > 0 }
            .sortedByDescending { it.jumlah }

        // When no class has a positive count, the old chart data is cleared and the method returns
        // before any axis setup.
        if (filteredList.isEmpty()) {
            chartPelanggaranKelas.clear()
            return
        }

        val entries = ArrayList<BarEntry>()
        val labels = ArrayList<String>()
        val colors = ArrayList<Int>()

        // After the descending sort this equals the first element's count, and it is always
        // positive here because zero counts were filtered out.
        val maxVal = filteredList.maxOf { it.jumlah }

        // Bar i sits at x = i and labels[i] holds its class, so the label list given to
        // NamaKelasFormatter follows the bars' order.
        filteredList.forEachIndexed { i, item ->
            entries.add(BarEntry(i.toFloat(), item.jumlah.toFloat()))
            labels.add(item.kelas)

            // Warna batang: hijau -> merah berdasarkan intensitas
            colors.add(getViolationColor(item.jumlah, maxVal))
        }

        val dataSet = BarDataSet(entries, "Pelanggaran")
        dataSet.colors = colors
        dataSet.valueTextSize = 10f
        // Applied to the bar values, while NamaKelasFormatter on the x axis turns positions into
        // class names.
        dataSet.valueFormatter = AngkaBulatFormatter()

        val barData = BarData(dataSet)
        barData.barWidth = 0.6f // Lebar bar

        chartPelanggaranKelas.data = barData

        // --- KONFIGURASI SUMBU X (KELAS) ---
        val xAxis = chartPelanggaranKelas.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false) // Hilangkan grid vertikal biar bersih
        xAxis.granularity = 1f // Biar label tidak double/loncat-loncat
        xAxis.labelCount = labels.size // Pastikan semua label nama kelas muncul
        xAxis.valueFormatter = NamaKelasFormatter(labels) // Agar nama kelas muncul sebagai label
        xAxis.labelRotationAngle = -45f // Putar sedikit biar tidak bertumpuk

        chartPelanggaranKelas.axisRight.isEnabled = false
        chartPelanggaranKelas.description.isEnabled = false
        chartPelanggaranKelas.legend.isEnabled = false

        // Adds half a bar width of padding at both ends of the x axis, so the first and last bars
        // are not cut off at the edges.
        chartPelanggaranKelas.setFitBars(true)
        chartPelanggaranKelas.animateY(1000)
        chartPelanggaranKelas.invalidate()
    }

    /**
     * Blends linearly from green to red by value/maxVal. Example with maxVal 10: value 10 gives
     * rgb(255, 0, 0), value 5 gives rgb(127, 127, 0), value 1 gives rgb(25, 229, 0). A maxVal of 0
     * or below returns pure green instead of dividing by zero.
     */
    private fun getViolationColor(value: Int, maxVal: Int): Int {
        if (maxVal <= 0) return Color.GREEN
        val ratio = value.toFloat() / maxVal
        val r = (255 * ratio).toInt()
        val g = (255 * (1 - ratio)).toInt()
        return Color.rgb(r, g, 0)
    }

    // --- FUNGSI KOMPONEN PIE CHART ---
    private fun setupKehadiranChart(rekap: KehadiranHariIni?) {
        // Null safety: jika rekap null, gunakan nilai 0
        val s = rekap?.sakit ?: 0
        // Each count falls back to 0 on its own, so a partial object shows zeros only for the
        // fields that are missing.
        val i = rekap?.izin ?: 0
        val d = rekap?.dispen ?: 0
        val a = rekap?.alfa ?: 0

        // Update TextView Legend
        tvHadirSakit.text = s.toString()
        tvHadirIzin.text = i.toString()
        tvHadirDispen.text = d.toString()
        tvHadirAlfa.text = a.toString()

        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()

        // Masukkan data hanya jika > 0
        if (s > 0) { entries.add(PieEntry(s.toFloat(), "Sakit")); colors.add(Color.parseColor("#3498db")) }
        if (i > 0) { entries.add(PieEntry(i.toFloat(), "Izin")); colors.add(Color.parseColor("#f39c12")) }
        if (d > 0) { entries.add(PieEntry(d.toFloat(), "Dispen")); colors.add(Color.parseColor("#2ecc71")) }
        if (a > 0) { entries.add(PieEntry(a.toFloat(), "Alfa")); colors.add(Color.parseColor("#e74c3c")) }

        // Tampilkan chart hanya jika entries tidak kosong
        if (entries.isNotEmpty()) {
            // The data set label is empty because the chart legend is turned off below.
            val dataSet = PieDataSet(entries, "")
            dataSet.colors = colors
            dataSet.valueTextColor = Color.WHITE
            dataSet.valueTextSize = 12f

            val data = PieData(dataSet)
            // The formatter is set on the whole PieData, so it covers every slice value in this
            // data set.
            data.setValueFormatter(AngkaBulatFormatter())

            chartKehadiranPie.data = data

            // Konfigurasi Chart
            chartKehadiranPie.description.isEnabled = false
            chartKehadiranPie.legend.isEnabled = false // Sembunyikan legenda default karena kita pakai custom
            chartKehadiranPie.setHoleColor(Color.TRANSPARENT)
            chartKehadiranPie.setEntryLabelColor(Color.WHITE)
            chartKehadiranPie.setEntryLabelTextSize(10f)

            // Animasi
            chartKehadiranPie.animateXY(800, 800)
            chartKehadiranPie.invalidate()
        } else {
            // Jika semua 0, kosongkan chart
            chartKehadiranPie.clear()
        }
    }
}
