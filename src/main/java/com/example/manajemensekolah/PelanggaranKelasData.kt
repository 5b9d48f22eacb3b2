/*
 * One pair of a kelas and its count, carried in the list inside PelanggaranKelasResponse.
 */
package com.example.manajemensekolah

data class PelanggaranKelasData(
    val kelas: String,
    val jumlah: Int
)
