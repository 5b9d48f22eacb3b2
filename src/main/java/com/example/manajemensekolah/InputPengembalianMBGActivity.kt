/*
 * A screen for recording returned MBG containers: the count returned, the receiver's name, and one
 * required pickup photo. Saving sends the photo part, the trimmed fields and the stored username
 * in one multipart request. On a confirmed success the form is reset and the history is reloaded.
 * The history is rebuilt from scratch on each load and labels every row KEMBALI.
 */
package com.example.manajemensekolah

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InputPengembalianMBGActivity : AppCompatActivity() {

    private lateinit var etJmlKembali: EditText
    private lateinit var etNamaPenerima: EditText
    private lateinit var btnSimpan: Button
    private lateinit var llRiwayat: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView
    private lateinit var fotoPengambilan: FotoKamera
    private var username = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_pengembalian_mbg)

        // An empty username is used when none is stored, and it is still sent to the server.
        username = getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("USER_USERNAME", "") ?: ""

        etJmlKembali = findViewById(R.id.etJmlKembali)
        etNamaPenerima = findViewById(R.id.etNamaPenerima)
        btnSimpan = findViewById(R.id.btnSimpan)
        llRiwayat = findViewById(R.id.llRiwayat)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        // The helper is built in onCreate so its camera launcher is registered before the activity
        // starts.
        fotoPengambilan = FotoKamera(this, "pengambilan", findViewById(R.id.ivFotoPengambilan))

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnAmbilFotoPengambilan).setOnClickListener { fotoPengambilan.ambil() }
        btnSimpan.setOnClickListener { simpanData() }

        muatRiwayat()
    }

    private fun simpanData() {
        val partFoto = fotoPengambilan.part("foto_pengambilan")
        // Without a photo no request is made, whatever the text fields hold.
        if (partFoto == null) {
            Toast.makeText(this, "Foto pengambilan wajib diambil", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled to prevent duplicate submissions. Both callbacks re-enable it.
        btnSimpan.isEnabled = false
        RetrofitClient.getInstance().simpanPengembalianMBG(
            partFoto,
            etJmlKembali.text.toString().trim().teks(),
            etNamaPenerima.text.toString().trim().teks(),
            username.teks()
        ).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                btnSimpan.isEnabled = true
                val body = response.body()
                // A null body, as on a non-2xx reply, falls back to the generic failure text.
                Toast.makeText(this@InputPengembalianMBGActivity, body?.message ?: "Gagal simpan", Toast.LENGTH_SHORT).show()
                // Only a 2xx reply whose success flag is true clears the inputs. Any other result
                // keeps them for another try.
                if (response.isSuccessful && body?.success == true) {
                    etJmlKembali.setText("")
                    etNamaPenerima.setText("")
                    fotoPengambilan.hapus()
                    muatRiwayat()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                btnSimpan.isEnabled = true
                Toast.makeText(this@InputPengembalianMBGActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun muatRiwayat() {
        RetrofitClient.getInstance().getRiwayatPengembalianMBG(username).enqueue(object : Callback<RiwayatPengembalianMBGResponse> {
            override fun onResponse(call: Call<RiwayatPengembalianMBGResponse>, response: Response<RiwayatPengembalianMBGResponse>) {
                // Clearing before adding keeps one row per record across reloads.
                llRiwayat.removeAllViews()
                val list = response.body()?.data ?: emptyList()
                // Restored on every successful load, since onFailure may have left the error text
                // in place.
                tvEmptyRiwayat.text = "Belum ada riwayat"
                tvEmptyRiwayat.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                for (item in list) {
                    tambahBarisRiwayat(llRiwayat, item.nama_penerima, "Wadah kembali: ${item.jml_kembali}", "${item.tanggal} ${item.jam}", "KEMBALI")
                }
            }
            // Previously loaded rows are left untouched on failure.
            override fun onFailure(call: Call<RiwayatPengembalianMBGResponse>, t: Throwable) {
                tvEmptyRiwayat.text = "Gagal memuat riwayat"
                tvEmptyRiwayat.visibility = View.VISIBLE
            }
        })
    }
}
