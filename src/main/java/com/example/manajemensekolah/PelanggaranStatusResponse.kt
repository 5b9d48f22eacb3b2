/*
 * Response wrapper with a success flag, optional message and a nullable list of status entries.
 */
package com.example.manajemensekolah

data class PelanggaranStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PelanggaranStatusData>? // List langsung
)
