/*
 * Class list reply whose data entries are plain strings, and data may be null.
 */
package com.example.manajemensekolah

data class AllKelasResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<String>?
)
