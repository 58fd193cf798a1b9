package com.syralia.tv

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the host. Starts the stand-in server, launches the
 * manifest's launcher activity on a TV-sized landscape screen and lets the app run on its own,
 * then prints the screen that is showing and saves its picture as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppStart {
    @Test
    fun start() {
        AppDriver.ensureServer()
        AppDriver.online()
        val launcher = AppDriver.app.packageManager.getLaunchIntentForPackage(AppDriver.app.packageName)!!
        var screen = AppDriver.launch(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher)
        while (true) {
            println("Screen: ${screen.javaClass.simpleName}")
            screen = try { AppDriver.next(8000) } catch (e: IllegalStateException) { break }
        }
        println("Showing: ${screen.javaClass.simpleName}")
        println("Texts: ${AppDriver.texts(screen.window.decorView)}")
        val png = File("target/start-screen.png")
        AppDriver.screenshot(screen, png)
        println("Picture: ${png.absolutePath}")
    }
}
