/*
 * Gson model of the app configuration reply; SerializedName maps the snake_case JSON keys to
 * camelCase properties, while success matches its key by name.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    val success: Boolean,
    @SerializedName("app_version")
    val appVersion: Int,
    @SerializedName("maintenance_mode")
    val maintenanceMode: Boolean,
    @SerializedName("message")
    val message: String?,
    @SerializedName("update_url")
    val updateUrl: String?,
    @SerializedName("logo_url")
    val logoUrl: String?
)
