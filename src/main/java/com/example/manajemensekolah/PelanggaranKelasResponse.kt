/*
 * Response wrapper with a success flag, an optional message and a nullable list of per-kelas
 * counts.
 */
package com.example.manajemensekolah

data class PelanggaranKelasResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PelanggaranKelasData>?
)
