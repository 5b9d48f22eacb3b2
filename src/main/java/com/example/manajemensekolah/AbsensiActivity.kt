/*
 * Shows a school attendance screen with a live clock, an osmdroid map with the school marker and
 * radius circle, the user's position, and buttons for masuk and pulang. onCreate starts three
 * things: muatPengaturan loads the school coordinates and radius over Retrofit, muatJadwal loads
 * today's schedule, and the activity asks for one location fix. The schedule sets isLibur,
 * isKegiatanKhusus and the HH:mm boundary fields. updateClock reads these every second to show or
 * hide the buttons. updateLocationUI separately enables or disables the buttons by distance, and
 * prosesAbsen sends the last stored fix with the user's stored identifier.
 */
package com.example.manajemensekolah

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AbsensiActivity : AppCompatActivity() {

    private lateinit var tvClock: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvJamInfo: TextView
    private lateinit var tvLocationStatus: TextView
    private lateinit var tvDistanceDetail: TextView
    private lateinit var btnMasuk: Button
    private lateinit var btnPulang: Button
    private lateinit var btnRefresh: FloatingActionButton
    private lateinit var tvStatusAbsen: TextView
    private lateinit var tvJarakDisplay: TextView
    private lateinit var btnNavHome: View

    private lateinit var mapView: MapView
    private lateinit var layoutKegiatanKhusus: LinearLayout
    private lateinit var spinnerKegiatan: Spinner

    /**
     * The markers and circle start null and are created on first use, so later calls only move or
     * replace them instead of stacking duplicate overlays.
     */
    private var userMarker: Marker? = null
    private var schoolMarker: Marker? = null
    private var radiusCircle: Polygon? = null

    // Koordinat Default
    private var schoolLat: Double = -7.547865
    /**
     * These are used for the map centre and distance checks until muatPengaturan replaces them.
     * Parsed values overwrite them; a missing or unparseable value keeps the current one.
     */
    private var schoolLng: Double = 111.668090
    private var radiusMeter: Double = 75.0

    // Batas Waktu Dinamis
    private var jamMasukBatas: String? = null
    /**
     * These hold "HH:mm" strings cut from the schedule, or null when the schedule gives no value.
     * updateClock compares them as plain strings.
     */
    private var jamPulangAwal: String? = null
    private var jamMasukTutup: String? = null
    private var jamPulangBatas: String? = null

    /**
     * Both flags are set by muatJadwal. While either is true, updateClock leaves button visibility
     * alone.
     */
    private var isLibur: Boolean = false
    private var isKegiatanKhusus: Boolean = false

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * This is the most recent fix. prosesAbsen reads it, and muatPengaturan reuses it to recompute
     * the distance after the school position changes.
     */
    private var lastLocation: Location? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable reposts itself every 1000 ms on the main looper. It runs from onCreate until
     * onDestroy removes it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            handler.postDelayed(this, 1000)
        }
    }

    private var currentNisn: String? = null
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The osmdroid configuration is loaded before setContentView, so the MapView inflated from
        // the layout is created with these settings.
        Configuration.getInstance().load(this, getSharedPreferences("osm_pref", MODE_PRIVATE))

        setContentView(R.layout.activity_absensi)

        tvClock = findViewById(R.id.tvClock)
        tvDate = findViewById(R.id.tvDate)
        tvJamInfo = findViewById(R.id.tvJamInfo)
        tvLocationStatus = findViewById(R.id.tvLocationStatus)
        tvDistanceDetail = findViewById(R.id.tvDistanceDetail)

        btnMasuk = findViewById(R.id.btnMasuk)
        btnPulang = findViewById(R.id.btnPulang)

        tvStatusAbsen = findViewById(R.id.tvStatusAbsen)
        tvJarakDisplay = findViewById(R.id.tvJarakDisplay)
        btnNavHome = findViewById(R.id.btnNavHome)
        btnRefresh = findViewById(R.id.btnRefresh)

        mapView = findViewById(R.id.map)
        layoutKegiatanKhusus = findViewById(R.id.layoutKegiatanKhusus)
        spinnerKegiatan = findViewById(R.id.spinnerKegiatan)

        setupSpinnerKegiatan()
        setupMap()

        // Awalnya sembunyikan tombol sampai jadwal dimuat
        btnMasuk.visibility = View.GONE
        // The buttons stay hidden until the schedule result and the clock decide whether they may
        // appear.
        btnPulang.visibility = View.GONE

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        userId = sharedPref.getString("USER_ID", null)
        // The stored username is used as the NISN sent with each attendance request. If it is
        // missing, prosesAbsen returns without sending anything.
        currentNisn = sharedPref.getString("USER_USERNAME", null)

        updateDate()
        muatPengaturan()
        muatJadwal()
        handler.post(clockRunnable)
        startLocationUpdates()

        // A refresh reloads settings and schedule and requests a new fix. Location is otherwise
        // fetched only once, at start, or after permission is granted.
        btnRefresh.setOnClickListener {
            tvJarakDisplay.text = "Radius : Sinkronisasi..."
            muatPengaturan()
            muatJadwal()
            startLocationUpdates()
            Toast.makeText(this, "Memperbarui Data...", Toast.LENGTH_SHORT).show()
        }

        btnMasuk.setOnClickListener { prosesAbsen("masuk") }
        btnPulang.setOnClickListener { prosesAbsen("pulang") }

        btnNavHome.setOnClickListener { finish() }

        // Tapping the map hands navigation to the school's current coordinates over to the Google
        // Maps app.
        mapView.setOnClickListener { openInGoogleMaps() }
    }

    private fun setupSpinnerKegiatan() {
        val listKegiatan = arrayOf("Kegiatan Ekstrakurikuler", "Kegiatan Kelompok", "Mengerjakan Tugas Sekolah")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listKegiatan)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerKegiatan.adapter = adapter
    }

    private fun setupMap() {
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        val mapController = mapView.controller
        mapController.setZoom(18.5)
        val startPoint = GeoPoint(schoolLat, schoolLng)
        mapController.setCenter(startPoint)
    }

    private fun openInGoogleMaps() {
        val gmmIntentUri = Uri.parse("google.navigation:q=$schoolLat,$schoolLng")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        // The intent starts only when some activity resolves it; otherwise the tap does nothing.
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        }
    }

    private fun muatPengaturan() {
        val timestamp = System.currentTimeMillis()
        // The current millis is passed with the request, so each call carries a different value.
        // Failures are ignored, which keeps the previous coordinates and radius.
        RetrofitClient.getInstance().getPengaturan(timestamp).enqueue(object : Callback<PengaturanResponse> {
            override fun onResponse(call: Call<PengaturanResponse>, res: Response<PengaturanResponse>) {
                if (res.isSuccessful && res.body() != null) {
                    val data = res.body()!!
                    if (data.success) {
                        schoolLat = data.latitude?.toString()?.toDoubleOrNull() ?: schoolLat
                        schoolLng = data.longitude?.toString()?.toDoubleOrNull() ?: schoolLng
                        radiusMeter = data.radius_meter?.toString()?.toDoubleOrNull() ?: radiusMeter
                        // Once new settings arrive, the map is redrawn, and if a fix already
                        // exists, the distance and button enablement are recomputed against the
                        // new position and radius.
                        runOnUiThread { updateSchoolOnMap(); lastLocation?.let { updateLocationUI(it) } }
                    }
                }
            }
            override fun onFailure(call: Call<PengaturanResponse>, t: Throwable) {}
        })
    }

    private fun updateSchoolOnMap() {
        val schoolPoint = GeoPoint(schoolLat, schoolLng)

        if (schoolMarker == null) {
            schoolMarker = Marker(mapView)
            schoolMarker?.title = "Lokasi Sekolah"
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_location_marker)?.mutate()
            icon?.setTint(Color.parseColor("#27ae60"))
            schoolMarker?.icon = icon
            schoolMarker?.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            mapView.overlays.add(schoolMarker)
        }
        schoolMarker?.position = schoolPoint

        // The old circle is removed before a new one is built, so only one radius overlay exists
        // even after repeated refreshes.
        radiusCircle?.let { mapView.overlays.remove(it) }
        radiusCircle = Polygon(mapView).apply {
            points = Polygon.pointsAsCircle(schoolPoint, radiusMeter)
            fillPaint.color = Color.argb(30, 39, 174, 96)
            outlinePaint.color = Color.parseColor("#27ae60")
            outlinePaint.strokeWidth = 2f
        }
        mapView.overlays.add(radiusCircle)
        mapView.invalidate()
    }

    private fun muatJadwal() {
        // The weekday name is formatted in the Indonesian locale and sent as the day key for the
        // schedule request.
        val hariSekarang = SimpleDateFormat("EEEE", Locale("id", "ID")).format(Date())
        val timestamp = System.currentTimeMillis()

        RetrofitClient.getInstance().getJadwal(hariSekarang, timestamp).enqueue(object : Callback<JadwalResponse> {
            override fun onResponse(call: Call<JadwalResponse>, response: Response<JadwalResponse>) {
                if (response.isSuccessful) {
                    val jadwal = response.body()
                    if (jadwal != null && jadwal.success) {
                        // substring(0, 5) keeps the "HH:mm" part of a longer time string. For
                        // example, "07:15:00" becomes "07:15".
                        jamMasukBatas = jadwal.jam_masuk_batas?.substring(0, 5)
                        jamMasukTutup = jadwal.jam_masuk_tutup?.substring(0, 5)
                        jamPulangAwal = jadwal.jam_pulang_awal?.substring(0, 5)
                        jamPulangBatas = jadwal.jam_pulang_batas?.substring(0, 5)
                        val teksKegiatan = jadwal.kegiatan ?: "Hari Efektif"

                        // Gunakan trim() sebelum pengecekan
                        isKegiatanKhusus = teksKegiatan.lowercase().trim().contains("kegiatan khusus")

                        // Logika Libur: Keyword atau Jam Kosong
                        isLibur = if (teksKegiatan.lowercase().contains("libur")) {
                            true
                        } else {
                            // Without the word "libur", the day counts as a holiday only when both
                            // jamMasukBatas and jamPulangAwal are null or empty and it is not a
                            // special activity.
                            jamMasukBatas.isNullOrEmpty() && jamPulangAwal.isNullOrEmpty() && !isKegiatanKhusus
                        }

                        if (isLibur) {
                            tvJamInfo.text = "📅 $teksKegiatan\nSISTEM TUTUP"
                            btnMasuk.visibility = View.GONE
                            btnPulang.visibility = View.GONE
                            layoutKegiatanKhusus.visibility = View.GONE
                        } else if (isKegiatanKhusus) {
                            // Khusus untuk Kegiatan Khusus
                            tvJamInfo.text = "📅 $teksKegiatan\nSISTEM DIBUKA (PILIH KEGIATAN)"
                            // In this mode both buttons are forced visible here. updateClock
                            // returns early for special activities, so nothing hides them later.
                            layoutKegiatanKhusus.visibility = View.VISIBLE
                            btnMasuk.visibility = View.VISIBLE
                            btnPulang.visibility = View.VISIBLE
                            btnMasuk.text = "MASUK"
                            btnPulang.text = "PULANG"
                        } else {
                            // Pelajaran Biasa
                            tvJamInfo.text = "📅 $teksKegiatan\nMASUK: $jamMasukBatas-$jamMasukTutup | PULANG: $jamPulangAwal-$jamPulangBatas"
                            // For a normal day, the buttons' visibility is left to updateClock,
                            // which applies the time windows on its next tick.
                            layoutKegiatanKhusus.visibility = View.GONE
                        }
                    }
                }
            }
            override fun onFailure(call: Call<JadwalResponse>, t: Throwable) {
                // On failure the system is treated as closed. updateClock then stops changing the
                // buttons, so they keep their current visibility, which is GONE if no schedule
                // ever loaded.
                isLibur = true
                tvJamInfo.text = "📅 Gagal memuat jadwal\nSISTEM TUTUP"
            }
        })
    }

    private fun updateClock() {
        val now = Calendar.getInstance().time
        // Zero-padded 24-hour "HH:mm" strings sort the same way as the times they represent, so
        // the comparisons below work as string comparisons.
        val timeHHmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
        tvClock.text = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now)

        if (isLibur || isKegiatanKhusus) return

        // LOGIKA TOMBOL MASUK
        if (!jamMasukTutup.isNullOrEmpty()) {
            // Masuk stays visible up to and including jamMasukTutup. With batas "07:15" and tutup
            // "08:00", the button shows "MASUK" at "07:10", "MASUK (TERLAMBAT)" at "07:20", and is
            // hidden at "08:01".
            if (timeHHmm <= jamMasukTutup!!) {
                btnMasuk.visibility = View.VISIBLE
                if (!jamMasukBatas.isNullOrEmpty() && timeHHmm > jamMasukBatas!!) {
                    btnMasuk.text = "MASUK (TERLAMBAT)"
                } else {
                    btnMasuk.text = "MASUK"
                }
            } else {
                btnMasuk.visibility = View.GONE
            }
        }

        // LOGIKA TOMBOL PULANG
        if (!jamPulangAwal.isNullOrEmpty() && !jamPulangBatas.isNullOrEmpty()) {
            // Pulang is visible only from jamPulangAwal through jamPulangBatas. With "14:00" to
            // "16:00", it shows at "15:30" and is hidden at "13:59" and "16:01".
            if (timeHHmm >= jamPulangAwal!!) {
                btnPulang.visibility = if (timeHHmm <= jamPulangBatas!!) View.VISIBLE else View.GONE
            } else {
                btnPulang.visibility = View.GONE
            }
        }
    }

    private fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, a request is made and this call stops.
            // onRequestPermissionsResult retries when request code 100 is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
            return
        }

        // getCurrentLocation delivers a single fix rather than continuous updates. A null result
        // leaves lastLocation and the UI unchanged.
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { loc ->
                if (loc != null) {
                    lastLocation = loc
                    updateLocationUI(loc)
                }
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startLocationUpdates()
    }

    private fun updateLocationUI(loc: Location) {
        val userPoint = GeoPoint(loc.latitude, loc.longitude)

        if (userMarker == null) {
            userMarker = Marker(mapView)
            userMarker?.title = "Lokasi Anda"
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_person)?.mutate()
            icon?.setTint(Color.BLUE)
            userMarker?.icon = icon
            userMarker?.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            mapView.overlays.add(userMarker)
        }
        userMarker?.position = userPoint

        val results = FloatArray(1)
        // distanceBetween writes the distance in metres between the user and the school into
        // results[0].
        Location.distanceBetween(loc.latitude, loc.longitude, schoolLat, schoolLng, results)
        val distance = results[0]

        tvJarakDisplay.text = String.format(Locale.getDefault(), "Radius : %.1f m / %.0f m", distance, radiusMeter)

        // A distance equal to the radius still counts as inside. This sets isEnabled only, while
        // visibility comes from the schedule and the clock.
        if (distance <= radiusMeter) {
            tvLocationStatus.text = "📍 DI DALAM RADIUS"
            tvLocationStatus.setTextColor(Color.parseColor("#27ae60"))
            btnMasuk.isEnabled = true
            btnPulang.isEnabled = true
        } else {
            tvLocationStatus.text = "📍 DI LUAR RADIUS"
            tvLocationStatus.setTextColor(Color.RED)
            btnMasuk.isEnabled = false
            btnPulang.isEnabled = false
        }
        mapView.invalidate()
    }

    private fun prosesAbsen(tipe: String) {
        // With no fix yet, a toast is shown and nothing is sent. With no NISN, the method returns
        // silently.
        val loc = lastLocation ?: return Toast.makeText(this, "Lokasi belum didapatkan", Toast.LENGTH_SHORT).show()
        val nisn = currentNisn ?: return

        val deviceId = "ID-ANDROID-$userId"
        RetrofitClient.getInstance().prosesAbsen(nisn, tipe, loc.latitude, loc.longitude, deviceId)
            .enqueue(object : Callback<AbsenResponse> {
                override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                    // Only successful HTTP responses show the server message, with "Berhasil" when
                    // the message is absent. Unsuccessful responses show nothing.
                    if (response.isSuccessful) {
                        val msg = response.body()?.message ?: "Berhasil"
                        Toast.makeText(this@AbsensiActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                    Toast.makeText(this@AbsensiActivity, "Gagal: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun updateDate() {
        tvDate.text = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID")).format(Date())
    }

    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { super.onPause(); mapView.onPause() }
    /**
     * Removing the clock callbacks stops the one-second loop, so it no longer updates views after
     * the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(clockRunnable) }
}
