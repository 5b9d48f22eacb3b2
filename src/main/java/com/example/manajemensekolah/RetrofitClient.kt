/*
 * Creates one lazily built Retrofit ApiService with Gson conversion, shared by every caller in the
 * process.
 */
package com.example.manajemensekolah

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // Alamat server sekolah; properti JVM "manajemensekolah.baseUrl" dapat mengarahkannya ke server lain
    private const val BASE_URL = "https://school-server.example/manajemen/api/"

    /**
     * The property getter is renamed because its default JVM name, getInstance, would clash with
     * the function below.
     */
    @get:JvmName("instanceApi")
    val instance: ApiService by lazy {
        val mainHandler = Handler(Looper.getMainLooper())
        Retrofit.Builder()
            .baseUrl(System.getProperty("manajemensekolah.baseUrl") ?: BASE_URL)
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getInstance(): ApiService = instance
}
