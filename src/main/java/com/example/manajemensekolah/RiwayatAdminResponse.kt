/*
 * Holds a success flag, a message that defaults to null and a nullable list of
 * KehadiranHistoryData.
 */
package com.example.manajemensekolah

data class RiwayatAdminResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<KehadiranHistoryData>?
)
