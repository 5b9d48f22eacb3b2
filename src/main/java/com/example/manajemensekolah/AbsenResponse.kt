/*
 * Success flag and message that every ApiService POST except login and uploadFoto returns.
 */
package com.example.manajemensekolah

data class AbsenResponse(
    val success: Boolean,
    val message: String
)
