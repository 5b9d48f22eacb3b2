/*
 * Student list reply; data is nullable, so callers check it before iterating SiswaData entries.
 */
package com.example.manajemensekolah

data class AllSiswaResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<SiswaData>?
)
