/*
 * Binds a list of attendance history entries to rows of item_history_input in a RecyclerView. Each
 * row shows a name, a status and a sub-text, and both the indicator and the status background are
 * tinted by the status. For INFO entries whose sub-text holds a "\n(" marker, the part after the
 * marker is split off into the optional date TextView.
 */
package com.example.manajemensekolah

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HistoryAdapter(private val items: List<KehadiranHistoryData>) :
    RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tvNamaHistory)
        val tvSub: TextView = view.findViewById(R.id.tvSubHistory)
        val tvStatus: TextView = view.findViewById(R.id.tvStatusHistory)
        val indicator: View = view.findViewById(R.id.indicator)
        // Nullable: layout boleh tidak memiliki tvTanggalHistory
        val tvTanggal: TextView? = view.findViewById(R.id.tvTanggalHistory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_input, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvNama.text = item.nama ?: "Tanpa Nama"
        // Uppercased so that lowercase statuses still match the branches and colors below; a null
        // status becomes UNKNOWN and gets the default color.
        val status = item.status?.uppercase() ?: "UNKNOWN"
        holder.tvStatus.text = status

        if (status == "INFO") {
            val rawSub = item.sub?.toString() ?: "-"

            // LOGIKA PEMECAH STRING: Cari karakter "\n("
            if (rawSub.contains("\n(")) {
                // For example, "Rapat\n(pagi)" splits into "Rapat" and "pagi)", and the closing
                // parenthesis is removed below; only the first two parts are shown.
                val parts = rawSub.split("\n(")

                // Letakkan keterangan di tvSub tanpa ada embel-embel tanggal
                holder.tvSub.text = parts[0]

                // Letakkan tanggal di tvTanggal
                holder.tvTanggal?.text = parts[1].replace(")", "")
                holder.tvTanggal?.visibility = View.VISIBLE
            } else {
                // Jika tidak ada tanggal
                holder.tvSub.text = rawSub
                // Visibility is set in every branch because a recycled holder keeps whatever state
                // the previous item left on it.
                holder.tvTanggal?.visibility = View.GONE
            }
        } else if (status == "LAPOR") {
            holder.tvSub.text = item.sub?.toString() ?: "-"
            holder.tvTanggal?.visibility = View.GONE
        } else {
            holder.tvSub.text = item.sub?.toString() ?: "-"
            holder.tvTanggal?.visibility = View.GONE
        }

        // Warna berdasarkan status
        val colorHex = when(status) {
            "IZIN" -> "#F1C40F"
            "SAKIT" -> "#3498DB"
            "ALFA" -> "#E74C3C"
            "DISPEN" -> "#27AE60"
            "LAPOR" -> "#E67E22"
            "INFO" -> "#10B981"
            else -> "#0D1242"
        }

        try {
            val color = Color.parseColor(colorHex)
            holder.indicator.setBackgroundColor(color)
            // mutate() keeps the tint from spreading to other views that share the same background
            // drawable.
            holder.tvStatus.background?.mutate()?.setTint(color)
        } catch (e: Exception) {
            val defaultColor = Color.parseColor("#0D1242")
            holder.indicator.setBackgroundColor(defaultColor)
            holder.tvStatus.background?.setTint(defaultColor)
        }
    }
    override fun getItemCount() = items.size
}
