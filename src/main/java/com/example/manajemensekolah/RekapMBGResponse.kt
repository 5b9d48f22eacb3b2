/*
 * Wraps a success flag, an optional message and a nullable list of RekapMBGData.
 */
package com.example.manajemensekolah

data class RekapMBGResponse(
    val success: Boolean,
    val message: String?,
    val data: List<RekapMBGData>?
)
