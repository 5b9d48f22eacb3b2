/*
 * Holds one label's id, full text, kondisi and five nullable descriptive fields.
 */
package com.example.manajemensekolah

data class LabelData(
    val id_label: Int,
    val label_full: String,
    val kondisi: String,
    val tahun_perolehan: String?,
    val sumber_dana: String?,
    val merk: String?,
    val bahan: String?,
    val satuan: String?
)
