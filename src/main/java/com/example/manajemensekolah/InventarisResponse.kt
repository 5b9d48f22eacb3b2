/*
 * Gson envelope for inventory replies: success flag, optional message, nullable item list.
 */
package com.example.manajemensekolah

data class InventarisResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<InventarisData>?
)
