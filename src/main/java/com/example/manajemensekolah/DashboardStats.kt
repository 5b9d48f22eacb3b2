/*
 * Plain holder of four integer totals, used as the stats of both dashboard responses.
 */
package com.example.manajemensekolah

data class DashboardStats(
    val total_siswa: Int,
    val total_guru: Int,
    val total_rombel: Int,
    val total_user: Int
)
