/*
 * Acts as the login screen. On start it reads the USER_ROLE key from the "USER_DATA" preferences
 * and, if that role maps to a home screen, opens it and finishes; otherwise it shows the login
 * form. While the form is up, it loads a logo and animates a progress bar that climbs to at most
 * 90% until the config request returns, then jumps to 100% and hides. A successful login saves the
 * user fields, sends the push-messaging token and routes through goToDashboard. One main-thread
 * handler runs every progress tick and delayed hide, and it is cleared in onDestroy.
 */
package com.example.manajemensekolah

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var ivLogo: ImageView
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var layoutProgress: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgressPercent: TextView

    /**
     * Opened first in onCreate. It holds the session keys, and a non-empty USER_ROLE counts as an
     * existing session.
     */
    lateinit var sharedPref: SharedPreferences

    /**
     * Because the ticker and both delayed hides share this handler,
     * removeCallbacksAndMessages(null) cancels all of them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays between 0 and 90 while ticking; only the config callbacks set the bar to 100, and they
     * write it directly.
     */
    private var progressValue = 0
    private val logoUrlDefault = "https://school-server.example/manajemen/assets/img/logo_sekolah.png"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        val role = sharedPref.getString("USER_ROLE", "")
        if (!role.isNullOrEmpty()) {
            // A known role makes goToDashboard call finish(), so isFinishing is true and the
            // layout is never inflated. An unknown stored role such as "xyz" yields no intent, so
            // the login form appears.
            goToDashboard(role)
            if (isFinishing) return
        }

        // Must come before the findViewById calls below, or the lateinit views would not be found.
        setContentView(R.layout.activity_main)

        ivLogo = findViewById(R.id.ivLogo)
        etUser = findViewById(R.id.etUsername)
        etPass = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        layoutProgress = findViewById(R.id.layoutProgress)
        progressBar = findViewById(R.id.progressBar)
        tvProgressPercent = findViewById(R.id.tvProgressPercent)

        loadLogo(logoUrlDefault)
        // The progress animation and the config request run at the same time.
        checkRemoteConfigWithProgress()

        btnLogin.setOnClickListener {
            // The input is trimmed, so a field holding only spaces counts as empty.
            val user = etUser.text.toString().trim()
            val pass = etPass.text.toString().trim()

            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Username dan password harus diisi", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Runs asynchronously; Retrofit on Android delivers these callbacks on the main
            // thread, so they can touch views directly.
            RetrofitClient.getInstance().login(user, pass).enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    // A non-2xx code or a null body falls to the "Gagal Login" toast, which shows
                    // the HTTP code.
                    if (response.isSuccessful && response.body() != null) {
                        val res = response.body()!!
                        if (res.success) {
                            val data = res.data
                            // If the server reports success but sends null data, nothing happens:
                            // no toast and no navigation.
                            if (data != null) {
                                // All keys are written in one batch; the core-ktx edit applies the
                                // batch asynchronously by default.
                                sharedPref.edit {
                                    putString("USER_ID", data.idUser)
                                    putString("USER_NAME", data.name)
                                    putString("USER_ROLE", data.level)
                                    putString("USER_USERNAME", data.username)
                                    putString("USER_FOTO", data.foto)
                                    putString("USER_ID_SISWA", data.idSiswa)
                                    putString("USER_KELAS", data.kelas)

                                    // The level is matched in lowercase, so "Guru" takes the
                                    // teacher branch. Levels such as "mbg", "petugas" or null get
                                    // only the common keys above.
                                    when (data.level?.lowercase()) {
                                        "guru", "admin", "tatib", "sarpras" -> {
                                            // Falls back to idUser when no idGuru is sent.
                                            putString("USER_ID_GURU", data.idGuru ?: data.idUser)
                                            putString("USER_NIP", data.nip ?: "-")
                                            putString("USER_TGL_LAHIR", data.tglLahir ?: "-")
                                            putString("USER_NO_HP", data.noHp ?: "-")
                                        }
                                        "ortu" -> {
                                            // For "ortu", the student id is stored under the NISN
                                            // key, or an empty string when it is missing.
                                            putString("USER_NISN", data.idSiswa ?: "")
                                        }
                                        "siswa" -> {
                                            // For "siswa", username is stored when nisn is null.
                                            putString("USER_NISN", data.nisn ?: data.username)
                                        }
                                    }
                                }
                                // The token update runs on its own, so it never delays the
                                // navigation below.
                                data.idUser?.let { updateFcmToken(it) }
                                // The level is passed as received; goToDashboard lowercases it.
                                data.level?.let { goToDashboard(it) }
                            }
                        } else {
                            Toast.makeText(this@MainActivity, res.message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@MainActivity, "Gagal Login: ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Toast.makeText(this@MainActivity, "Koneksi gagal: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    private fun loadLogo(url: String) {
        // The logo is fetched using the scheme given in the URL
        Glide.with(this)
            .load(url)
            .placeholder(R.drawable.ic_launcher_foreground)
            .into(ivLogo)
    }


    /**
     * The bar is reset to 0 and shown, then ticks run until the config call ends either way.
     */
    private fun checkRemoteConfigWithProgress() {
        layoutProgress.visibility = View.VISIBLE
        progressValue = 0
        progressBar.progress = 0
        tvProgressPercent.text = "Mengecek Jaringan... 0%"


        // Each tick adds 2–5 and reschedules itself after 100 ms. For example, 88 + 4 = 92 is
        // clamped to 90; the next tick sees 90 and stops rescheduling, which takes about 2–4.5 s
        // in total.
        val progressRunnable = object : Runnable {
            override fun run() {
                if (progressValue < 90) {
                    val increment = (2..5).random()
                    progressValue += increment
                    if (progressValue > 90) progressValue = 90

                    progressBar.progress = progressValue
                    tvProgressPercent.text = "Mengecek Jaringan... $progressValue%"

                    handler.postDelayed(this, 100)
                }
            }
        }


        // The first tick runs on a later pass of the main loop, not right away.
        handler.post(progressRunnable)


        RetrofitClient.getInstance().getConfig().enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {

                // Cancels any pending tick so it cannot overwrite the 100% shown below.
                handler.removeCallbacksAndMessages(null)

                progressBar.progress = 100
                tvProgressPercent.text = "Koneksi Stable! 100%"

                // The hide is posted after the clear, so it survives that clear and runs after 500
                // ms.
                handler.postDelayed({
                    layoutProgress.visibility = View.GONE
                }, 500)
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                handler.removeCallbacksAndMessages(null)

                progressBar.progress = 100
                tvProgressPercent.text = "Jaringan Lambat / Offline"
                tvProgressPercent.setTextColor(Color.RED)

                // The offline message stays visible for 2 s before hiding.
                handler.postDelayed({
                    layoutProgress.visibility = View.GONE
                }, 2000)
            }
        })
    }

    /**
     * Maps the lowercased role to a home activity. "sarpras" gets its own screen even though it
     * saves teacher keys at login. Any other role gives null, so no navigation happens and this
     * activity stays open.
     */
    fun goToDashboard(role: String) {
        val intent = when (role.lowercase()) {
            "siswa" -> Intent(this, HomeActivity::class.java)

            "guru", "admin", "tatib" -> Intent(this, GuruHomeActivity::class.java)

            "ortu" -> Intent(this, OrtuHomeActivity::class.java)

            "mbg" -> Intent(this, MBGHomeActivity::class.java)

            "petugas" -> Intent(this, PetugasHomeActivity::class.java)
            "sarpras" -> Intent(this, SarprasHomeActivity::class.java)
            else -> null
        }
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        intent?.let { startActivity(it); finish() }
    }
    /**
     * Fetches the token asynchronously and sends it with the user id. A failed token fetch and any
     * server reply are both ignored.
     */
    fun updateFcmToken(userId: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                RetrofitClient.getInstance().updateFcmToken(userId, token).enqueue(object : Callback<AbsenResponse> {
                    override fun onResponse(c: Call<AbsenResponse>, r: Response<AbsenResponse>) {}
                    override fun onFailure(c: Call<AbsenResponse>, t: Throwable) {}
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending ticks and hides so they do not touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
