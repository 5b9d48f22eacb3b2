/*
 * A screen for recording a received MBG delivery: the amount received, the amount returned, the
 * sender's name, and two required photos. On save it sends both photo parts and the trimmed text
 * fields, plus the logged-in username, as one multipart request. It re-enables the button in
 * either callback and, after a confirmed success, clears the form and reloads the history. The
 * history list is rebuilt from the username-filtered server list on every load.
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

class InputPenerimaanMBGActivity : AppCompatActivity() {

    private lateinit var etJmlTerima: EditText
    private lateinit var etJmlKembali: EditText
    private lateinit var etNamaPengirim: EditText
    private lateinit var btnSimpan: Button
    private lateinit var llRiwayat: LinearLayout
    private lateinit var tvEmptyRiwayat: TextView
    private lateinit var fotoKedatangan: FotoKamera
    private lateinit var fotoMenu: FotoKamera
    private var username = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_penerimaan_mbg)

        // If the key is missing this is an empty string, and that empty value is still sent with
        // the save and the history requests.
        username = getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("USER_USERNAME", "") ?: ""

        etJmlTerima = findViewById(R.id.etJmlTerima)
        etJmlKembali = findViewById(R.id.etJmlKembali)
        etNamaPengirim = findViewById(R.id.etNamaPengirim)
        btnSimpan = findViewById(R.id.btnSimpan)
        llRiwayat = findViewById(R.id.llRiwayat)
        tvEmptyRiwayat = findViewById(R.id.tvEmptyRiwayat)
        // The two helpers use different names, so their photos go to separate cache files and one
        // shot does not replace the other.
        fotoKedatangan = FotoKamera(this, "kedatangan", findViewById(R.id.ivFotoKedatangan))
        fotoMenu = FotoKamera(this, "menu", findViewById(R.id.ivFotoMenu))

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnAmbilFotoKedatangan).setOnClickListener { fotoKedatangan.ambil() }
        findViewById<View>(R.id.btnAmbilFotoMenu).setOnClickListener { fotoMenu.ambil() }
        btnSimpan.setOnClickListener { simpanData() }

        muatRiwayat()
    }

    private fun simpanData() {
        val partKedatangan = fotoKedatangan.part("foto_kedatangan")
        val partMenu = fotoMenu.part("foto_menu")
        // Both photos are required. If either has not been taken, no request is sent.
        if (partKedatangan == null || partMenu == null) {
            Toast.makeText(this, "Foto kedatangan dan foto menu wajib diambil", Toast.LENGTH_SHORT).show()
            return
        }

        // This blocks a second submit while the request is in flight. onResponse and onFailure
        // both turn the button back on.
        btnSimpan.isEnabled = false
        RetrofitClient.getInstance().simpanPenerimaanMBG(
            partKedatangan, partMenu,
            etJmlTerima.text.toString().trim().teks(),
            etJmlKembali.text.toString().trim().teks(),
            etNamaPengirim.text.toString().trim().teks(),
            username.teks()
        ).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                btnSimpan.isEnabled = true
                val body = response.body()
                // The toast shows the server message whatever the outcome. When the HTTP status is
                // not 2xx, body() is null, so the fallback text is shown instead.
                Toast.makeText(this@InputPenerimaanMBGActivity, body?.message ?: "Gagal simpan", Toast.LENGTH_SHORT).show()
                // The form is cleared only when both the HTTP status and the body's success flag
                // agree. Otherwise the inputs and photos stay so the user can retry.
                if (response.isSuccessful && body?.success == true) {
                    etJmlTerima.setText("")
                    etJmlKembali.setText("")
                    etNamaPengirim.setText("")
                    fotoKedatangan.hapus()
                    fotoMenu.hapus()
                    muatRiwayat()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                btnSimpan.isEnabled = true
                Toast.makeText(this@InputPenerimaanMBGActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun muatRiwayat() {
        RetrofitClient.getInstance().getRiwayatPenerimaanMBG(username).enqueue(object : Callback<RiwayatPenerimaanMBGResponse> {
            override fun onResponse(call: Call<RiwayatPenerimaanMBGResponse>, response: Response<RiwayatPenerimaanMBGResponse>) {
                // Old rows are removed first so repeated loads do not pile up duplicates.
                llRiwayat.removeAllViews()
                // A missing body is treated as an empty list, which shows the empty-state text.
                val list = response.body()?.data ?: emptyList()
                // The text is reset here because an earlier failed load may have replaced it with
                // the error message.
                tvEmptyRiwayat.text = "Belum ada riwayat"
                tvEmptyRiwayat.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                for (item in list) {
                    tambahBarisRiwayat(llRiwayat, item.nama_pengirim, "Diterima: ${item.jml_terima} | Kembali: ${item.jml_kembali}",
                        "${item.tanggal} ${item.jam}", "DITERIMA")
                }
            }
            // Rows from an earlier successful load stay in place. Only the message is replaced and
            // shown.
            override fun onFailure(call: Call<RiwayatPenerimaanMBGResponse>, t: Throwable) {
                tvEmptyRiwayat.text = "Gagal memuat riwayat"
                tvEmptyRiwayat.visibility = View.VISIBLE
            }
        })
    }
}
