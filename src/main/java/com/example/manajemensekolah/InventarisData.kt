/*
 * Gson model of one inventory item; the id and acquisition year also accept the shorter JSON keys
 * "id" and "tahun".
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class InventarisData(
    @SerializedName(value = "id_inventaris", alternate = ["id"])
    val id_inventaris: Int,
    val lokasi: String,
    val nama_barang: String,
    @SerializedName(value = "tahun_perolehan", alternate = ["tahun"])
    val tahun_perolehan: String?,
    val sumber_dana: String?,
    val jumlah: Int,
    val jml_baik: Int,
    val jml_rusak: Int,
    val kondisi: String,
    val kode_ruang: String?,
    val kode_barang: String?,
    val merk: String?,
    val bahan: String?,
    val satuan: String?,
    val id_guru: String?
)
