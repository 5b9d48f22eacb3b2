package com.example.manajemensekolah

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : UjiDasar() {

    @Test
    fun formLoginTampilDanIsianKosongDitolak() {
        val main = buka(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.etUsername).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnLogin).visibility)
        klik(main, R.id.btnLogin)
        tungguToast("Username dan password harus diisi")
    }
}
