/*
 * Response wrapper: a success flag, an optional message and a nullable list of TopPelanggaranData.
 */
package com.example.manajemensekolah

data class TopPelanggaranDataResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<TopPelanggaranData>?
)
