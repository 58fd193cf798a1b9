package com.syralia.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class ChannelListTest {

    private val playlist = PlaylistParser.parseM3U(File("stubs/playlist.m3u").readText())

    @Before
    fun setUp() {
        AppDriver.reset()
        AppDriver.session("demo", "demo123", "4102444800")
    }

    private fun open(category: String, pass: String = "demo123", query: String? = null, ready: (ChannelListActivity) -> Boolean = { it.recyclerGroups.adapter != null }): ChannelListActivity {
        val intent = Intent().putExtra("USERNAME", "demo").putExtra("PASSWORD", pass).putExtra("CATEGORY_NAME", category).putExtra("SEARCH_QUERY", query)
        val screen = AppDriver.launch(ChannelListActivity::class.java, intent)
        AppDriver.waitUntil { screen.progressBar.visibility == View.GONE && ready(screen) }
        return screen
    }

    private fun rows(recycler: RecyclerView, id: Int): List<String> {
        AppDriver.layOut(recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun sidebar(screen: ChannelListActivity) = rows(screen.recyclerGroups, R.id.textSidebarGroupName)

    private fun grid(screen: ChannelListActivity) = rows(screen.recyclerView, R.id.textChannelName)

    private fun refresh() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    @Test
    fun cachePathShowsGroupsInOrderAndRefreshesSilently() {
        MainActivity.cachedAllChannels = playlist
        val movies = open("MOVIES")
        assertEquals(listOf("MY FAVORITES", "FILM TERBARU", "ACTION", "HORROR", "WARKOP"), sidebar(movies))
        assertEquals("FILM TERBARU", movies.selectedGroup)
        assertEquals(listOf("Langit Senja"), grid(movies))
        assertEquals(listOf("MY FAVORITES", "SERIES", "DRAKOR"), sidebar(open("SERIES")))

        MainActivity.cachedAllChannels = playlist.filter { it.groupTitle != "KIDS" }
        val live = open("LIVE_TV")
        assertEquals(listOf("MY FAVORITES", "NEWS", "SPORTS", "LAINNYA"), sidebar(live))
        live.recyclerGroups.getChildAt(2).performClick()
        assertEquals(listOf("Arena Bola", "Sport Prime"), grid(live))
        assertEquals("2 Saluran", live.txtActiveChannelCount.text.toString())

        refresh()
        AppDriver.waitUntil { live.groupsList.contains("KIDS") }
        assertEquals(listOf("MY FAVORITES", "NEWS", "SPORTS", "KIDS", "LAINNYA"), sidebar(live))
        assertEquals(listOf("Arena Bola", "Sport Prime"), grid(live))
    }

    @Test
    fun networkPathLoadsAndKeepsTheSidebarInStep() {
        val live = open("LIVE_TV")
        assertEquals(listOf("MY FAVORITES", "NEWS", "SPORTS", "KIDS", "LAINNYA"), sidebar(live))
        assertEquals("NEWS", live.selectedGroup)
        assertEquals(listOf("Berita Satu", "Kabar Pagi"), grid(live))
        assertEquals("5 Groups", live.txtGroupCount.text.toString())

        live.groupSidebarAdapter!!.updateData(listOf("MY FAVORITES"), "MY FAVORITES")
        refresh()
        AppDriver.waitUntil { live.recyclerGroups.adapter!!.itemCount == 5 }
        assertSame(live.groupSidebarAdapter, live.recyclerGroups.adapter)
    }

    @Test
    fun invalidPlaylistAndLoadErrorEndTheProgressWithAMessage() {
        val screen = open("LIVE_TV", pass = "salah") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Gagal memuat playlist dari server.", ShadowToast.getTextOfLatestToast())

        screen.progressBar.visibility = View.VISIBLE
        loadErrorOnMain(screen, IOException("Koneksi terputus"))
        assertEquals(View.GONE, screen.progressBar.visibility)
        assertEquals("Error: Koneksi terputus", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyDialogListsWatchedChannelsAndPlaysAPick() {
        MainActivity.cachedAllChannels = playlist
        val screen = open("LIVE_TV")
        screen.findViewById<View>(R.id.btnProHistory).performClick()
        assertEquals("Belum ada riwayat tontonan.", ShadowToast.getTextOfLatestToast())

        UserPreferencesManager.addHistory(screen, playlist[0])
        UserPreferencesManager.addHistory(screen, playlist[7])
        screen.findViewById<View>(R.id.btnProHistory).performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDialogGroups)
        assertEquals(listOf("Langit Senja", "Berita Satu"), rows(options, R.id.textGroupOptionLabel))
        options.getChildAt(1).performClick()
        val intent = shadowOf(AppDriver.app).nextStartedActivity
        assertEquals("Berita Satu", intent.getStringExtra("CHANNEL_NAME"))
        assertEquals(0, intent.getIntExtra("PLAYLIST_INDEX", -1))

        MainActivity.cachedAllChannels = emptyList()
        PlaylistDataHolder.playlistItems = emptyList()
        val failed = open("LIVE_TV", pass = "salah") { ShadowToast.getTextOfLatestToast() == "Gagal memuat playlist dari server." }
        failed.findViewById<View>(R.id.btnProHistory).performClick()
        val again = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDialogGroups)
        rows(again, R.id.textGroupOptionLabel)
        again.getChildAt(0).performClick()
        assertEquals("Langit Senja", shadowOf(AppDriver.app).nextStartedActivity.getStringExtra("CHANNEL_NAME"))
    }

    @Test
    fun searchScreenKeepsItsQueryThroughTheRefresh() {
        MainActivity.cachedAllChannels = playlist.filter { it.name != "Kabar Pagi" }
        val screen = open("SEARCH", query = "news")
        assertEquals(listOf("Berita Satu"), grid(screen))

        refresh()
        AppDriver.waitUntil { screen.categoryChannels.size > 1 }
        assertEquals(listOf("NEWS"), sidebar(screen))
        assertEquals(listOf("Berita Satu", "Kabar Pagi"), grid(screen))
    }

    @Test
    fun searchOrdersExactThenStartsWithThenContainsAndClears() {
        MainActivity.cachedAllChannels = playlist
        val screen = open("LIVE_TV")
        screen.findViewById<View>(R.id.btnProSearch).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val query = dialog.findViewById<EditText>(R.id.etSearchQuery)
        val hits = dialog.findViewById<RecyclerView>(R.id.recyclerSearchHits)

        query.setText("a")
        assertEquals(listOf("Arena Bola", "Kartun Ceria", "Saluran Tanpa Grup", "Berita Satu", "Kabar Pagi"), rows(hits, R.id.txtSearchName))
        query.setText("kabar pagi")
        assertEquals(listOf("Kabar Pagi"), rows(hits, R.id.txtSearchName))
        hits.getChildAt(0).performClick()
        assertEquals(1, shadowOf(AppDriver.app).nextStartedActivity.getIntExtra("PLAYLIST_INDEX", -1))
        query.setText("")
        assertEquals(0, hits.adapter!!.itemCount)
    }

    @Test
    fun longPressTogglesAFavoriteShownUnderMyFavoritesOfItsCategory() {
        MainActivity.cachedAllChannels = playlist
        UserPreferencesManager.toggleFavorite(AppDriver.app, playlist[7])
        val live = open("LIVE_TV")
        grid(live)
        live.recyclerView.getChildAt(0).performLongClick()
        assertEquals("❤️ 'Berita Satu' ditambahkan ke Favorit!", ShadowToast.getTextOfLatestToast())

        live.recyclerGroups.getChildAt(0).performClick()
        assertEquals(listOf("Berita Satu"), grid(live))
        live.recyclerView.getChildAt(0).performLongClick()
        assertEquals("💔 'Berita Satu' dihapus dari Favorit!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), grid(live))
    }
}
