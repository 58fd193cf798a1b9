/*
 * Covers two entries outside the login flow. MainActivity's YouTube button must open
 * YouTubeActivity, whose WebView loads the TV web app with JavaScript and DOM storage enabled.
 * BootReceiver must start SplashActivity on boot only after auto-start has been enabled.
 */
package com.syralia.tv

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class YouTubeAndBootTest {

    @Before
    fun setUp() {
        AppDriver.reset()
    }

    @Test
    fun youTubeButtonOpensTheTvWebApp() {
        AppDriver.session("demo", "demo123", "4102444800")
        val main = AppDriver.launch(MainActivity::class.java)
        main.findViewById<View>(R.id.btnNavYouTube).performClick()
        val youtube = AppDriver.next() as YouTubeActivity
        val web = youtube.findViewById<WebView>(R.id.youtubeWebView)
        assertEquals("https://www.youtube.com/tv", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test
    fun bootStartsTheSplashOnlyWithAutoStartOn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(AppDriver.app, boot)
        // Before auto-start is enabled, a boot broadcast starts nothing.
        assertNull(shadowOf(AppDriver.app).nextStartedActivity)

        UserPreferencesManager.setAutoStartEnabled(AppDriver.app, true)
        BootReceiver().onReceive(AppDriver.app, boot)
        val started = shadowOf(AppDriver.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        // A receiver's context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start one from it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
