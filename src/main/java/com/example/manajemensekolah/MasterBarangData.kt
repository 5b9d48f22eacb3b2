/*
 * An immutable record; id and nama_barang are required, and kategori may be null.
 */
package com.example.manajemensekolah

data class MasterBarangData(
    val id: String,
    val nama_barang: String,
    val kategori: String?
)
