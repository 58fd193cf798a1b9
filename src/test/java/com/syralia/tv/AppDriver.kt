package com.syralia.tv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test helper: starts the stand-in server in stubs/, plays the host's part (an online TV device)
 * and runs the app's screens the way Android hands them on to each other.
 */
object AppDriver {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The subscribers the tests log in as (username password expiry): one current, one expired, one whose password needs URL encoding. */
    const val TEST_ACCOUNTS = "demo demo123 4102444800\nlama lama123 1577836800\nrina p&ss#1+% 4102444800\n"

    /** Starts the stand-in with the given accounts written to target/, or with its shipped file when none. */
    fun ensureServer(accounts: String? = null) {
        if (serverUp()) return
        val command = mutableListOf("java", "stubs/PlaylistServer.java")
        if (accounts != null) command += File("target/test-accounts.txt").apply { writeText(accounts) }.path
        val process = ProcessBuilder(command).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 30000
        while (!serverUp()) {
            check(System.currentTimeMillis() < end) { "stand-in server did not start" }
            Thread.sleep(100)
        }
    }

    private fun serverUp() = try { Socket("127.0.0.1", 80).close(); true } catch (e: Exception) { false }

    fun online() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    /** Every test starts online, with the server up and the process-wide playlist caches empty. */
    fun reset() {
        ensureServer(TEST_ACCOUNTS)
        online()
        MainActivity.cachedAllChannels = emptyList()
        MainActivity.cachedLiveChannels = emptyList()
        MainActivity.cachedVodChannels = emptyList()
        MainActivity.cachedSeriesChannels = emptyList()
        PlaylistDataHolder.playlistItems = emptyList()
    }

    fun session(user: String, pass: String, exp: String?) {
        app.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit()
            .putString("USERNAME", user).putString("PASSWORD", pass).putString("EXP_DATE", exp).commit()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Runs the main looper and waits, in real time, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    /** Waits for the next screen that the app starts, and starts it as Android would. */
    fun next(timeoutMs: Long = 20000): Activity {
        var intent: Intent? = null
        waitUntil(timeoutMs) { intent = shadowOf(app).nextStartedActivity; intent != null }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent!!.component!!.className) as Class<Activity>, intent!!)
    }

    /** Measures and lays out the window that holds the view, as a frame would (dialogs included). */
    fun layOut(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = view.rootView
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        root.measure(spec(1920), spec(1080))
        root.layout(0, 0, 1920, 1080)
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
