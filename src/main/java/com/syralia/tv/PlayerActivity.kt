package com.syralia.tv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient

/**
 * Plays STREAM_URL. Up and down zap through PlaylistDataHolder.playlistItems, counted from
 * PLAYLIST_INDEX; every channel that starts is saved as last played and reported to the server.
 */
class PlayerActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    private var player: ExoPlayer? = null
    private lateinit var txtTitle: TextView
    private var playlist: List<ChannelItem> = emptyList()
    private var currentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            PlayerActivityApiCalls.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            window.attributes = params
        }
        setContentView(R.layout.activity_player)
        txtTitle = findViewById(R.id.txtPlayerChannelTitle)

        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        findViewById<PlayerView>(R.id.player_view).player = exoPlayer

        playlist = PlaylistDataHolder.playlistItems
        currentIndex = intent.getIntExtra("PLAYLIST_INDEX", -1)
        val url = intent.getStringExtra("STREAM_URL") ?: ""
        val name = intent.getStringExtra("CHANNEL_NAME") ?: ""
        // The list entry carries the group and logo; the extras alone stand in when it differs.
        play(playlist.getOrNull(currentIndex)?.takeIf { it.streamUrl == url } ?: ChannelItem(name, null, null, url))
    }

    private fun play(item: ChannelItem) {
        txtTitle.text = item.name
        player?.run {
            setMediaItem(MediaItem.fromUri(item.streamUrl))
            prepare()
            playWhenReady = true
        }
        UserPreferencesManager.setLastPlayedChannel(this, item)
        ServerManager.sendChannelTracking(client, this, item.name)
    }

    private fun zap(step: Int) {
        val next = currentIndex + step
        if (next !in playlist.indices) return
        currentIndex = next
        play(playlist[next])
    }

    // Handled before the views, since PlayerView takes D-pad keys for its controls.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zap(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(1); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    // Home leaves the player in picture-in-picture.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PlayerActivityApiCalls.enterPictureInPictureMode(this)
        }
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
