/*
 * Shows the home screen for the user saved in the "USER_DATA" preferences: name, username, profile
 * photo, four menu cards that open other screens, and a logout button. The inventory list is
 * fetched from the API in onCreate and again in every onResume. Each successful response clears
 * the list container and rebuilds it as one collapsible header per location, with that location's
 * items inflated under it. An empty result and a failure both show a message in tvEmptyInventaris
 * instead of rows.
 */
package com.example.manajemensekolah

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.imageview.ShapeableImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SarprasHomeActivity : AppCompatActivity() {

    private lateinit var sharedPref: SharedPreferences
    private lateinit var llInventarisList: LinearLayout
    private lateinit var tvWelcome: TextView
    private lateinit var tvWelcome3: TextView
    private lateinit var ivUserFoto: ShapeableImageView
    private lateinit var menuInventaris: CardView
    private lateinit var menuKebersihan: CardView
    private lateinit var menuPelanggaran: CardView
    private lateinit var menuPengumuman: CardView
    private lateinit var btnLogoutBottom: LinearLayout
    private lateinit var tvEmptyInventaris: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sarpras_home)

        // Missing keys fall back to defaults: "Sarpras" for the name and "-" for the username. The
        // photo defaults to an empty string, so no image load starts and the layout's own image
        // stays.
        sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val name = sharedPref.getString("USER_NAME", "Sarpras")
        val username = sharedPref.getString("USER_USERNAME", "-")
        val fotoName = sharedPref.getString("USER_FOTO", "")

        tvWelcome = findViewById(R.id.tvWelcome)
        tvWelcome3 = findViewById(R.id.tvWelcome3) 
        ivUserFoto = findViewById(R.id.ivUserFoto)

        menuInventaris = findViewById(R.id.menuInventaris)
        menuKebersihan = findViewById(R.id.menuKebersihan)
        menuPelanggaran = findViewById(R.id.menuPelanggaran)
        menuPengumuman = findViewById(R.id.menuPengumuman)

        btnLogoutBottom = findViewById(R.id.btnLogoutBottom)
        llInventarisList = findViewById(R.id.llInventarisList)
        tvEmptyInventaris = findViewById(R.id.tvEmptyInventaris)

        tvWelcome.text = name
        tvWelcome3.text = username

        val glideHeaders = LazyHeaders.Builder()
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()

        // Only a non-empty file name is appended to the upload path. With both caches off, every
        // load fetches the image from the server again. The placeholder shows until the image
        // arrives, and the image is cropped to a circle.
        if (!fotoName.isNullOrEmpty()) {
            val url = "https://school-app.example/manajemen/uploads/profil/$fotoName"
            Glide.with(this)
                .load(GlideUrl(url, glideHeaders))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_person)
                .circleCrop()
                .into(ivUserFoto)
        }
        // Setup Menu Navigation
        menuInventaris.setOnClickListener {
            startActivity(Intent(this, InventarisActivity::class.java))
        }

        menuKebersihan.setOnClickListener {
            startActivity(Intent(this, KebersihanInputActivity::class.java))
        }

        menuPelanggaran.setOnClickListener {
            startActivity(Intent(this, InputPelanggaranActivity::class.java))
        }

        menuPengumuman.setOnClickListener {
            startActivity(Intent(this, InputPengumumanActivity::class.java))
        }

        // Logout removes every key in USER_DATA, not only the name fields. The two flags start
        // MainActivity in a fresh task, so Back cannot return to this screen.
        btnLogoutBottom.setOnClickListener {
            sharedPref.edit().clear().apply()
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }

        loadDataInventaris()
    }

    /**
     * onResume also runs after onCreate and whenever the user returns from a menu screen, so the
     * list reflects changes made there.
     */
    override fun onResume() {
        super.onResume()
        loadDataInventaris()
    }

    private fun loadDataInventaris() {
        val apiService = RetrofitClient.getInstance()
        // enqueue runs the request in the background. Retrofit on Android delivers the callbacks
        // on the main thread, which is why they touch views directly.
        apiService.getInventaris().enqueue(object : Callback<InventarisResponse> {
            override fun onResponse(call: Call<InventarisResponse>, response: Response<InventarisResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val list = response.body()?.data

                    // The list is cleared only on success, so loads that repeat do not stack
                    // duplicate groups. On an error response or a failure, the old groups stay and
                    // the message appears with them.
                    llInventarisList.removeAllViews()

                    if (list.isNullOrEmpty()) {
                        tvEmptyInventaris.text = "Belum ada data inventaris"
                        tvEmptyInventaris.visibility = View.VISIBLE
                    } else {
                        tvEmptyInventaris.visibility = View.GONE

                        // groupBy keeps the order in which each location first appears, and the
                        // item order inside each group. For example, items at A, B, A give group A
                        // with 2 items, then group B with 1.
                        val groupedData = list.groupBy { it.lokasi }

                        for ((lokasi, items) in groupedData) {
                            addExpandableGroup(lokasi, items)
                        }
                    }
                } else {
                    tvEmptyInventaris.text = "Gagal memuat data"
                    tvEmptyInventaris.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<InventarisResponse>, t: Throwable) {
                tvEmptyInventaris.text = "Gagal memuat data"
                tvEmptyInventaris.visibility = View.VISIBLE
            }
        })
    }

    /**
     * The header shows the location and its item count, for example "📍 Lab (3 Barang)". The item
     * container starts GONE, so every group begins collapsed, and tapping the header toggles it
     * open or shut.
     */
    private fun addExpandableGroup(lokasi: String, items: List<InventarisData>) {
        val tvHeader = TextView(this)
        tvHeader.text = "📍 $lokasi (${items.size} Barang)"
        tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvHeader.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        tvHeader.setTextColor(Color.parseColor("#1A237E"))
        tvHeader.setTypeface(null, Typeface.BOLD)
        tvHeader.setBackgroundResource(android.R.drawable.list_selector_background)
        tvHeader.isClickable = true
        tvHeader.isFocusable = true

        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.visibility = View.GONE

        for (item in items) {
            addItemInventaris(item, container)
        }

        tvHeader.setOnClickListener {
            if (container.visibility == View.VISIBLE) {
                container.visibility = View.GONE
            } else {
                container.visibility = View.VISIBLE
            }
        }

        // The header is added before its container, so the items open directly under their own
        // header.
        llInventarisList.addView(tvHeader)
        llInventarisList.addView(container)
    }

    private fun addItemInventaris(item: InventarisData, parent: LinearLayout) {
        // The parent is passed only so the inflated root gets the right layout params.
        // attachToRoot is false, so the view is added explicitly at the end.
        val view = LayoutInflater.from(this).inflate(R.layout.item_inventaris, parent, false)

        // The location is hidden on each row because the group header already shows it.
        view.findViewById<TextView>(R.id.tvLokasi).visibility = View.GONE

        view.findViewById<TextView>(R.id.tvNamaBarang).text = item.nama_barang
        view.findViewById<TextView>(R.id.tvJumlah).text = "${item.jumlah} Unit"

        val tvKondisi = view.findViewById<TextView>(R.id.tvKondisi)
        tvKondisi.text = item.kondisi
        // The match ignores case. "Baik" gets green and "Rusak Ringan" gets orange; any other
        // value, including unknown text, gets red.
        val kondisiLower = item.kondisi.lowercase()
        when {
            kondisiLower == "baik" -> tvKondisi.setBackgroundResource(R.drawable.bg_badge_green)
            kondisiLower == "rusak ringan" -> tvKondisi.setBackgroundResource(R.drawable.bg_badge_orange)
            else -> tvKondisi.setBackgroundResource(R.drawable.bg_badge_red)
        }

        // Null optional fields show as "-". For example, a null year and a fund source of "BOS"
        // give "Thn: - | Dana: BOS".
        val tahun = item.tahun_perolehan ?: "-"
        val sumber = item.sumber_dana ?: "-"
        view.findViewById<TextView>(R.id.tvTahunSumber).text = "Thn: $tahun | Dana: $sumber"

        view.findViewById<TextView>(R.id.tvMerk).text = "Merk: ${item.merk ?: "-"}"
        view.findViewById<TextView>(R.id.tvBahanSatuan).text = "${item.bahan ?: "-"} - ${item.satuan ?: "-"}"

        parent.addView(view)
    }

    /**
     * Scales dp by the screen density and truncates. For example, 12dp at density 1.5 gives 18px,
     * and 16dp at 2.75 gives 44px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
        ).toInt()
    }
}
