/*
 * Login reply: a success flag, an optional message and nullable user data.
 */
package com.example.manajemensekolah

data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val data: UserData?
)
