/*
 * Wraps a nullable list of PiketData with a success flag and optional message.
 */
package com.example.manajemensekolah

data class PiketResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PiketData>?
)
