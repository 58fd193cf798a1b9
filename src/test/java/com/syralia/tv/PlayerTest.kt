/*
 * Tests playback and channel zapping in PlayerActivity. The channels come from stubs/playlist.m3u,
 * and setUp installs them as MainActivity.cachedAllChannels after creating a logged-in session.
 * The playing helper pairs the title on screen with the URI of the player's current media item, so
 * one assertion covers both what is shown and what plays. The zapping test drives the channel
 * list's lifecycle by hand. It checks that returning from the player selects and focuses the last
 * played channel. It also checks stubs/tracking.log, which gets one line per tracking request to
 * the playlist server.
 */
package com.syralia.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerTest {

    private val playlist = PlaylistParser.parseM3U(File("stubs/playlist.m3u").readText())
    private val trackingLog = File("stubs/tracking.log")

    @Before
    fun setUp() {
        AppDriver.reset()
        AppDriver.session("demo", "demo123", "4102444800")
        MainActivity.cachedAllChannels = playlist
    }

    private fun playing(player: PlayerActivity): Pair<String, String> =
        player.findViewById<TextView>(R.id.txtPlayerChannelTitle).text.toString() to
            player.findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * Sends only ACTION_DOWN; no matching ACTION_UP follows.
     */
    private fun key(player: PlayerActivity, code: Int) = player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun clickedChannelPlaysItsUrlUnderItsName() {
        val screen = AppDriver.launch(ChannelListActivity::class.java, Intent().putExtra("CATEGORY_NAME", "MOVIES"))
        AppDriver.waitUntil { screen.recyclerGroups.adapter != null }
        AppDriver.layOut(screen.recyclerView)
        screen.recyclerView.getChildAt(0).performClick()
        val player = AppDriver.next() as PlayerActivity
        assertEquals("Langit Senja" to "http://stream-server.example/movie/langit-senja.mp4", playing(player))
    }

    @Test
    fun upAndDownZapSaveTheLastPlayedAndReportIt() {
        // Deleted first so that only this test's plays are counted; the server recreates the file
        // on its next append.
        trackingLog.delete()
        val controller = Robolectric.buildActivity(ChannelListActivity::class.java,
            Intent(AppDriver.app, ChannelListActivity::class.java).putExtra("CATEGORY_NAME", "LIVE_TV")).setup()
        val screen = controller.get()
        AppDriver.waitUntil { screen.recyclerGroups.adapter != null }
        AppDriver.layOut(screen.recyclerView)
        screen.recyclerView.getChildAt(1).performClick()
        // Pausing the list here lets resume() below replay the return from the player.
        controller.pause()

        val player = AppDriver.next() as PlayerActivity
        assertEquals("Kabar Pagi", playing(player).first)
        key(player, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Arena Bola" to playlist[2].streamUrl, playing(player))
        // The expected log fits this trace: the click plays Kabar Pagi and DOWN plays Arena Bola.
        // Two UPs then play Kabar Pagi and Berita Satu, and the third UP at the top plays nothing
        // new. The two CHANNEL_DOWN presses play Kabar Pagi and then Arena Bola, which gives six
        // plays.
        key(player, KeyEvent.KEYCODE_DPAD_UP)
        key(player, KeyEvent.KEYCODE_DPAD_UP)
        key(player, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Berita Satu", playing(player).first)
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN)
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("Arena Bola", UserPreferencesManager.getLastPlayedChannel(player)!!.name)
        player.finish()

        controller.resume()
        // On resume the list must switch to the last played channel's group, here SPORTS.
        assertEquals("SPORTS", screen.selectedGroup)
        AppDriver.layOut(screen.recyclerView)
        // Advances the main looper clock by 200 ms so that delayed focus work runs before
        // focusedChild is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val focused = screen.recyclerView.focusedChild
        assertEquals("Arena Bola", focused.findViewById<TextView>(R.id.textChannelName).text.toString())

        AppDriver.waitUntil { trackingLog.exists() && trackingLog.readLines().size == 6 }
        // Sorted because the order in which the tracking requests arrive is not part of the check.
        assertEquals(listOf("Arena Bola", "Arena Bola", "Berita Satu", "Kabar Pagi", "Kabar Pagi", "Kabar Pagi"), trackingLog.readLines().sorted())
    }
}
