/*
 * Binds a fixed list of announcements to rows inflated from item_pengumuman; the list is set once
 * in the constructor, so new data needs a new adapter.
 */
package com.example.manajemensekolah

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PengumumanAdapter(
    private val list: List<PengumumanData>
) : RecyclerView.Adapter<PengumumanAdapter.ViewHolder>() {

    /**
     * Looks up the three text views once per inflated row, so binding only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTanggal: TextView = itemView.findViewById(R.id.tvTanggal)
        val tvIsi: TextView = itemView.findViewById(R.id.tvIsi)
        val tvPetugas: TextView = itemView.findViewById(R.id.tvPetugas)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pengumuman, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.tvTanggal.text = item.tanggal
        holder.tvIsi.text = item.isi
        // The officer name gets the "Oleh: " prefix; date and body are shown as received.
        holder.tvPetugas.text = "Oleh: ${item.petugas}"
    }

    override fun getItemCount(): Int = list.size
}
