/*
 * Shows a per-room cleanliness recap for one date, fetched from the server and listed in a
 * RecyclerView. onCreate sets the date to today, binds the inner adapter to the shared listRekap
 * and calls loadData. The date picker and the refresh button both call loadData again. loadData
 * empties the list, then refills it asynchronously from getRekapKebersihan for selectedDate. The
 * adapter reads that same list instance, so each change to it is followed by notifyDataSetChanged.
 */
package com.example.manajemensekolah

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KebersihanRekapActivity : AppCompatActivity() {

    private lateinit var tvTanggal: TextView
    private lateinit var rvRekap: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var btnBack: View
    private lateinit var btnRefresh: View
    private lateinit var adapter: KebersihanRekapAdapter
    
    /**
     * The adapter keeps a reference to this exact list, so it must be changed in place and never
     * reassigned, or the screen would stop reflecting new data.
     */
    private val listRekap = mutableListOf<KebersihanData>()
    /**
     * Kept in yyyy-MM-dd form because showDatePicker splits it on dashes and the same string is
     * sent as the request parameter.
     */
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kebersihan_rekap)

        tvTanggal = findViewById(R.id.tvTanggal)
        rvRekap = findViewById(R.id.rvRekapKebersihan)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)

        // Default date: Today
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        tvTanggal.text = selectedDate

        // Must run before loadData, which calls notifyDataSetChanged on the lateinit adapter.
        setupRecyclerView()
        
        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { loadData() }
        
        tvTanggal.setOnClickListener { showDatePicker() }

        loadData()
    }

    private fun setupRecyclerView() {
        adapter = KebersihanRekapAdapter(listRekap)
        rvRekap.layoutManager = LinearLayoutManager(this)
        rvRekap.adapter = adapter
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // Parse selectedDate
        val parts = selectedDate.split("-")
        // Any value that does not split into three parts leaves the calendar on today. Calendar
        // months are zero-based, so a month part of "03" is stored as 2.
        if (parts.size == 3) {
            cal.set(Calendar.YEAR, parts[0].toInt())
            cal.set(Calendar.MONTH, parts[1].toInt() - 1)
            cal.set(Calendar.DATE, parts[2].toInt())
        }

        // The picker also reports zero-based months, which is what Calendar.set expects.
        // Formatting then turns the month back into its two-digit form.
        val dialog = DatePickerDialog(this, { _, year, month, day ->
            val newCal = Calendar.getInstance()
            newCal.set(year, month, day)
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(newCal.time)
            tvTanggal.text = selectedDate
            loadData()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))
        dialog.show()
    }

    private fun loadData() {
        // The old rows and the empty label are cleared before the request, so neither stays on
        // screen while waiting or after an error.
        tvEmpty.visibility = View.GONE
        listRekap.clear(); adapter.notifyDataSetChanged()
        
        RetrofitClient.getInstance().getRekapKebersihan(selectedDate).enqueue(object : Callback<RekapKebersihanResponse> {
            override fun onResponse(call: Call<RekapKebersihanResponse>, response: Response<RekapKebersihanResponse>) {
                // Data is used only when HTTP succeeds and the body also reports success.
                // Otherwise a toast appears, the list stays empty and the empty label stays
                // hidden.
                if (response.isSuccessful && response.body()?.success == true) {
                    listRekap.clear()
                    // A null data field leaves the list empty, and the check below then shows the
                    // empty label.
                    response.body()?.data?.let { listRekap.addAll(it) }
                    adapter.notifyDataSetChanged()
                    
                    if (listRekap.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@KebersihanRekapActivity, "Gagal memuat data", Toast.LENGTH_SHORT).show()
                }
            }
            // Network or parsing failures only show a toast, and the list stays cleared from the
            // start of loadData.
            override fun onFailure(call: Call<RekapKebersihanResponse>, t: Throwable) {
                Toast.makeText(this@KebersihanRekapActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    inner class KebersihanRekapAdapter(private val items: List<KebersihanData>) : RecyclerView.Adapter<KebersihanRekapAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNamaRuang: TextView = view.findViewById(R.id.tvNamaRuang)
            val tvTotal: TextView = view.findViewById(R.id.tvTotal)
            val tvI1: TextView = view.findViewById(R.id.tvI1)
            val tvI2: TextView = view.findViewById(R.id.tvI2)
            val tvI3: TextView = view.findViewById(R.id.tvI3)
            val tvI4: TextView = view.findViewById(R.id.tvI4)
            val tvI5: TextView = view.findViewById(R.id.tvI5)
            val tvPetugas: TextView = view.findViewById(R.id.tvPetugas)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The row is inflated with attachToRoot false because RecyclerView attaches it to the
            // parent itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kebersihan_rekap, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each row shows the room name, its total, the five indicator scores under fixed labels,
         * and the person who recorded them.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvNamaRuang.text = item.nama_ruang
            holder.tvTotal.text = "Total: ${item.total}"
            holder.tvI1.text = "Kaca: ${item.indikator1}"
            holder.tvI2.text = "Lantai: ${item.indikator2}"
            holder.tvI3.text = "Papan: ${item.indikator3}"
            holder.tvI4.text = "Sampah: ${item.indikator4}"
            holder.tvI5.text = "Sekitar: ${item.indikator5}"
            holder.tvPetugas.text = "Oleh: ${item.petugas}"
        }

        override fun getItemCount() = items.size
    }
}
