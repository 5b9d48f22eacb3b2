/*
 * Launches the app's first screen, waits until its network check has a result and, when the masuk
 * property holds a username and password, logs in and opens the screen named by the returned
 * intent. Whichever screen ends up open is then walked view by view to print its visible text and
 * the latest toast. Finally its window is laid out at a fixed 1080 by 1920 size and drawn into a
 * PNG file.
 */
package com.example.manajemensekolah

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The app's start (README), not part of the test run: MainActivity launched by the host (Robolectric) against the
// stand-in school server. -Dmasuk=username:password logs in and shows the home screen that opens.
// Prints what the screen shows and saves it as target/layar.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MulaiAplikasi : UjiDasar() {

    @Test
    fun mulai() {
        var layar: android.app.Activity = buka(MainActivity::class.java)
        // The check is done once the progress text starts with either word, so a failed connection
        // also ends the wait and the app can still be inspected.
        tunggu("cek jaringan") { teks(layar, R.id.tvProgressPercent).let { it.startsWith("Koneksi") || it.startsWith("Jaringan") } }
        // Without a colon in the property nothing is logged in and the first screen is what gets
        // printed; the password is everything after the first colon, so it may itself contain
        // colons.
        System.getProperty("masuk")?.takeIf { it.contains(':') }?.let { akun ->
            val intent = masuk(akun.substringBefore(':'), akun.substringAfter(':'))
            // The class named in the intent's component is loaded by reflection and opened with
            // that same intent, so its extras reach the new screen; a missing component throws
            // here.
            layar = buka(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent)
            var n = 0
            // The condition turns true only on its 102nd evaluation, when n is 101, so the wait
            // runs through that many checks whatever the screen shows.
            tunggu { n++ > 100 }
        }
        val root = layar.window.decorView
        println("== ${layar.javaClass.simpleName} ==")
        cetak(root)
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        // Without an exact measure and layout the views keep a zero size and the drawn bitmap
        // would stay blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the process working directory.
        val file = File("target/layar.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tangkapan layar: ${file.absolutePath}")
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE is skipped together
     * with its whole subtree, because the return comes before the recursion. Line breaks in text
     * become " / " so each TextView prints on one line.
     */
    private fun cetak(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("${view.javaClass.simpleName}: ${view.text.toString().replace("\n", " / ")}")
        if (view is ViewGroup) for (i in 0 until view.childCount) cetak(view.getChildAt(i))
    }
}
