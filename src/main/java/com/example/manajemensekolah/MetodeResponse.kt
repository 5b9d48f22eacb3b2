/*
 * A success flag plus a nullable list of plain strings.
 */
package com.example.manajemensekolah

data class MetodeResponse(
    val success: Boolean,
    val data: List<String>?
)
