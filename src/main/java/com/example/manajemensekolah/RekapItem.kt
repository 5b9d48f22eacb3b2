package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

/**
 * One attendance entry for one date.
 */
data class RekapItem(
    val tanggal: String,
    // Server juga bisa mengirim field ini sebagai status_hadir
    @SerializedName("keterangan", alternate = ["status_hadir"]) val keterangan: String
)
