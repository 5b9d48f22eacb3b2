/*
 * Lets a teacher write an announcement, send it to the server and see recent announcements in a
 * list. onCreate binds the views, reads the teacher id and name from the USER_DATA preferences,
 * builds the list and then starts fetching the existing announcements. The fetch and the save both
 * change recentInputs, which the adapter shows. Loading replaces its contents with at most ten
 * server items, and a successful save puts the new entry at the top without fetching again.
 */
package com.example.manajemensekolah

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.view.View
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InputPengumumanActivity : AppCompatActivity() {
    private lateinit var etIsi: EditText
    private lateinit var btnSimpan: Button
    private lateinit var rvRecent: RecyclerView
    private lateinit var btnBack: View
    private lateinit var historyAdapter: HistoryAdapter
    /**
     * Handed to HistoryAdapter in setupRecyclerView; each callback that changes it then calls a
     * notify method so the list redraws.
     */
    private val recentInputs = mutableListOf<KehadiranHistoryData>()
    /**
     * Stays empty if neither USER_ID_GURU nor USER_ID is stored, and is then sent to the server as
     * an empty string.
     */
    private var idGuru: String = ""
    private var userName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_pengumuman)

        etIsi = findViewById(R.id.etIsiPengumuman)
        btnSimpan = findViewById(R.id.btnSimpan)
        rvRecent = findViewById(R.id.rvRecentPengumuman)
        btnBack = findViewById(R.id.btnBack)

        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        idGuru = sharedPref.getString("USER_ID_GURU", "") ?: ""
        // Fall back to the generic user id when no teacher id is stored
        if (idGuru.isEmpty()) idGuru = sharedPref.getString("USER_ID", "") ?: ""
        // The "Guru" default is used when no name is stored; the name is sent as the sender and
        // shown on entries added locally.
        userName = sharedPref.getString("USER_NAME", "Guru") ?: "Guru"

        btnBack.setOnClickListener { finish() }

        // The adapter must exist before the fetch starts, because the load callback calls
        // historyAdapter, which is lateinit.
        setupRecyclerView()
        loadRecentPengumuman()

        btnSimpan.setOnClickListener { simpanData() }
    }

    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(recentInputs)
        rvRecent.layoutManager = LinearLayoutManager(this)
        rvRecent.adapter = historyAdapter
    }

    private fun loadRecentPengumuman() {
        RetrofitClient.getInstance().getPengumuman().enqueue(object : Callback<PengumumanResponse> {
            override fun onResponse(call: Call<PengumumanResponse>, response: Response<PengumumanResponse>) {
                // A reply that is not successful or has success false changes nothing and shows no
                // message; only onFailure shows a toast.
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data ?: emptyList()
                    // Clearing first means a repeated load replaces the list instead of adding
                    // duplicates.
                    recentInputs.clear()
                    val sdfInput = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    // Turns the server's year-month-day date into the day, a short Indonesian
                    // month name and the year.
                    val sdfOutput = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
                    // Show at most 10 announcements
                    for (item in data.take(10)) { 
                        // If tanggal cannot be parsed, or is null, the exception is caught and the
                        // raw value is shown instead.
                        val displayDate = try {
                            val date = sdfInput.parse(item.tanggal)
                            sdfOutput.format(date!!)
                        } catch (e: Exception) {
                            item.tanggal
                        }
                        // Each announcement becomes a row with a null first field, the officer,
                        // the fixed label "INFO", and the text with the date in parentheses on a
                        // new line.
                        recentInputs.add(KehadiranHistoryData(null, item.petugas, "INFO", "${item.isi}\n($displayDate)"))
                    }
                    historyAdapter.notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<PengumumanResponse>, t: Throwable) {
                Toast.makeText(this@InputPengumumanActivity, "Gagal memuat pengumuman", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun simpanData() {
        val isi = etIsi.text.toString().trim()
        // Text that is empty or only whitespace is rejected before any request is made.
        if (isi.isEmpty()) { Toast.makeText(this, "Isi pengumuman tidak boleh kosong", Toast.LENGTH_SHORT).show(); return }
        
        // The same moment is formatted twice: year-month-day for the server and the Indonesian
        // form for the local list entry.
        val tanggal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val displayDate = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())

        RetrofitClient.getInstance().simpanPengumuman(isi, idGuru, userName, tanggal).enqueue(object : Callback<AbsenResponse> {
            override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@InputPengumumanActivity, "Pengumuman berhasil dikirim", Toast.LENGTH_SHORT).show()
                    // Uses the same row shape as the loaded items, but with the local userName;
                    // after this the list may hold more than ten rows.
                    recentInputs.add(0, KehadiranHistoryData(null, userName, "INFO", "$isi\n($displayDate)"))
                    historyAdapter.notifyItemInserted(0)
                    rvRecent.scrollToPosition(0)
                    // The input is cleared only on success, so text that failed to send stays and
                    // can be sent again.
                    etIsi.setText("")
                } else {
                    // Shows the server's message when the body has one, otherwise a generic
                    // failure text.
                    Toast.makeText(this@InputPengumumanActivity, response.body()?.message ?: "Gagal mengirim pengumuman", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                Toast.makeText(this@InputPengumumanActivity, "Kesalahan jaringan", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
