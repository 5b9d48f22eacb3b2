/*
 * Pairs a success flag with an optional message and stats, either of which may be null.
 */
package com.example.manajemensekolah

data class DashboardStatsResponse(
    val success: Boolean,
    val message: String? = null,
    val stats: DashboardStats?
)
