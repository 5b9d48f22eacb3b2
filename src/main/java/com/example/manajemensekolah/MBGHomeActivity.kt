/*
 * The MBG staff home screen. It greets the user by the stored name, shows today's date, opens the
 * receipt and return input screens, and logs out. Each time the screen resumes, it reloads the
 * per-class attendance summary and rebuilds the rows from the reply. The empty text covers three
 * cases: an unsuccessful reply, an empty list, or a network failure.
 */
package com.example.manajemensekolah

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MBGHomeActivity : AppCompatActivity() {

    private lateinit var llRekapSiswa: LinearLayout
    private lateinit var tvEmptyRekap: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mbg_home)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        // Shows "Petugas MBG" when no name is stored.
        findViewById<TextView>(R.id.tvWelcome).text = sharedPref.getString("USER_NAME", "Petugas MBG")
        // Uses the Indonesian locale so the full day and month names appear in Indonesian.
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID")).format(Date())

        llRekapSiswa = findViewById(R.id.llRekapSiswa)
        tvEmptyRekap = findViewById(R.id.tvEmptyRekap)

        findViewById<CardView>(R.id.menuPenerimaan).setOnClickListener {
            startActivity(Intent(this, InputPenerimaanMBGActivity::class.java))
        }
        findViewById<CardView>(R.id.menuPengembalian).setOnClickListener {
            startActivity(Intent(this, InputPengembalianMBGActivity::class.java))
        }
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            // Clears the whole session, so the next start of MainActivity finds no role.
            sharedPref.edit().clear().apply()
            val intent = Intent(this, MainActivity::class.java)
            // These flags drop the existing back stack, so pressing back after logout cannot
            // return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Reloading here, and not only in onCreate, refreshes the summary after returning from the
     * input screens.
     */
    override fun onResume() {
        super.onResume()
        muatRekap()
    }

    // Jumlah siswa yang sudah absen masuk hari ini, per kelas
    private fun muatRekap() {
        RetrofitClient.getInstance().getRekapMBG().enqueue(object : Callback<RekapMBGResponse> {
            override fun onResponse(call: Call<RekapMBGResponse>, response: Response<RekapMBGResponse>) {
                // Rows are cleared before the outcome is checked, so a failed or empty reply
                // leaves no stale rows.
                llRekapSiswa.removeAllViews()
                val list = response.body()?.data
                // Rows are shown only when the reply has a 2xx status, a true success flag, and a
                // non-empty list. Anything else shows the empty text.
                if (response.isSuccessful && response.body()?.success == true && !list.isNullOrEmpty()) {
                    tvEmptyRekap.visibility = View.GONE
                    for (item in list) {
                        val row = LayoutInflater.from(this@MBGHomeActivity).inflate(R.layout.item_stat_row, llRekapSiswa, false)
                        row.findViewById<TextView>(R.id.tvLabel).text = item.kelas
                        row.findViewById<TextView>(R.id.tvValue).text = "${item.jumlah_masuk} Siswa"
                        llRekapSiswa.addView(row)
                    }
                } else {
                    tvEmptyRekap.text = "Belum ada siswa hadir hari ini"
                    tvEmptyRekap.visibility = View.VISIBLE
                }
            }
            override fun onFailure(call: Call<RekapMBGResponse>, t: Throwable) {
                tvEmptyRekap.text = "Gagal memuat data"
                // Rows from earlier loads stay in place; only the message changes.
                tvEmptyRekap.visibility = View.VISIBLE
            }
        })
    }
}
