package com.syralia.tv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class DashboardTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppDriver.reset()
        AppDriver.session("demo", "demo123", "4102444800")
        main = AppDriver.launch(MainActivity::class.java)
        AppDriver.waitUntil { main.txtLiveCount.text == "6 SALURAN" }
    }

    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    private fun started(): Intent = shadowOf(AppDriver.app).nextStartedActivity

    private fun names(recycler: RecyclerView): List<String> {
        AppDriver.layOut(recycler)
        return (0 until recycler.childCount).map { i ->
            val row = recycler.getChildAt(i)
            (row.findViewById<TextView>(R.id.textPosterTitle) ?: row.findViewById(R.id.textChannelName)
                ?: row.findViewById(R.id.txtSearchName)).text.toString()
        }
    }

    @Test
    fun countsTopRatedClockAndSilentRefresh() {
        assertEquals("4 JUDUL", main.txtMoviesCount.text.toString())
        assertEquals("3 SERIAL", main.txtSeriesCount.text.toString())
        assertTrue(main.findViewById<TextView>(R.id.txtHeaderClock).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))

        val posters = names(main.recyclerTopRated)
        assertEquals(MainActivity.cachedVodChannels.map { it.name }.toSet(), posters.toSet())
        main.recyclerTopRated.getChildAt(0).performClick()
        val player = started()
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(posters[0], player.getStringExtra("CHANNEL_NAME"))
        assertEquals(posters[0], PlaylistDataHolder.playlistItems[player.getIntExtra("PLAYLIST_INDEX", -1)].name)
        assertEquals(posters[0], UserPreferencesManager.getHistory(main)[0].name)

        main.txtLiveCount.text = "0 SALURAN"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        AppDriver.waitUntil { main.txtLiveCount.text == "6 SALURAN" }
    }

    @Test
    fun categoryTilesOpenTheirChannelList() {
        for ((tile, category) in listOf(R.id.btnLiveTv to "LIVE_TV", R.id.btnMovies to "MOVIES", R.id.btnSeries to "SERIES")) {
            click(tile)
            val intent = started()
            assertEquals(ChannelListActivity::class.java.name, intent.component!!.className)
            assertEquals(category, intent.getStringExtra("CATEGORY_NAME"))
        }
    }

    @Test
    fun searchFiltersByNameOrGroupStartsWithFirstThenShorter() {
        click(R.id.btnSearch)
        val dialog = ShadowDialog.getLatestDialog()
        val query = dialog.findViewById<EditText>(R.id.etSearchQuery)
        val hits = dialog.findViewById<RecyclerView>(R.id.recyclerSearchHits)

        query.setText("k")
        assertEquals(listOf("Kabar Pagi", "Kartun Ceria", "Kota Rahasia S01E01", "Kota Rahasia S01E02", "Warkop Kocak", "Pukulan Terakhir", "Cinta di Seoul E01"), names(hits))
        query.setText("drakor")
        assertEquals(listOf("Cinta di Seoul E01"), names(hits))
        query.setText("")
        assertEquals(0, hits.adapter!!.itemCount)

        query.setText("kota rahasia s01e02")
        names(hits)
        hits.getChildAt(0).performClick()
        val intent = started()
        assertEquals("SERIES", intent.getStringExtra("CATEGORY_NAME"))
        assertEquals(MainActivity.cachedSeriesChannels, PlaylistDataHolder.playlistItems)
        assertEquals("Kota Rahasia S01E02", PlaylistDataHolder.playlistItems[intent.getIntExtra("PLAYLIST_INDEX", -1)].name)
    }

    @Test
    fun favoritesAndHistorySections() {
        click(R.id.btnNavFavorites)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtEmptyFavorites).visibility)
        click(R.id.btnNavStar)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtEmptyHistory).visibility)

        @Suppress("DEPRECATION") main.onBackPressed()
        names(main.recyclerTopRated)
        val poster = main.recyclerTopRated.getChildAt(0)
        val title = poster.findViewById<TextView>(R.id.textPosterTitle).text.toString()
        poster.performLongClick()
        assertEquals("❤️ '$title' ditambahkan ke Favorit!", ShadowToast.getTextOfLatestToast())
        poster.performClick()

        click(R.id.btnNavFavorites)
        assertEquals(listOf(title), names(main.findViewById(R.id.recyclerFavorites)))
        click(R.id.btnNavStar)
        assertEquals(listOf(title), names(main.findViewById(R.id.recyclerHistory)))

        main.findViewById<RecyclerView>(R.id.recyclerHistory).getChildAt(0).performLongClick()
        assertEquals("💔 '$title' dihapus dari Favorit!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountSectionDialogAndLogout() {
        click(R.id.btnNavAccount)
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals("demo", text(R.id.sidebarTxtUsername))
        assertEquals("demo123", text(R.id.sidebarTxtPassword))
        assertTrue(text(R.id.sidebarTxtMacAddress).matches(Regex("([0-9A-F]{2}:)*[0-9A-F]{1,2}")))
        assertTrue(text(R.id.sidebarTxtOsVersion).startsWith("Android "))
        assertTrue(text(R.id.sidebarTxtExpDate), text(R.id.sidebarTxtExpDate).startsWith("Aktif s/d 01 Januari 2100"))

        click(R.id.btnAccountInfo)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(text(R.id.sidebarTxtExpDate), dialog.findViewById<TextView>(R.id.dialogTxtExpDate).text.toString())
        dialog.findViewById<Button>(R.id.dialogBtnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(main.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun settingsShowSavedChoicesSaveAndApply() {
        click(R.id.btnNavSettings)
        fun radio(id: Int) = main.findViewById<RadioButton>(id)
        assertTrue(radio(R.id.radioTopRatedDark).isChecked && radio(R.id.radioThemeStandard).isChecked && radio(R.id.radioWallRandom).isChecked)
        assertTrue(radio(R.id.radioFocusNext).isChecked && radio(R.id.radioAutoStartDisable).isChecked)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutWallpaperSettings).visibility)

        radio(R.id.radioThemeGlass).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutWallpaperSettings).visibility)
        radio(R.id.radioTopRatedBlue).performClick()
        radio(R.id.radioWall2).performClick()
        radio(R.id.radioFocusOrigin).performClick()
        radio(R.id.radioAutoStartEnable).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        main.findViewById<Button>(R.id.btnSaveSettings).performClick()

        assertEquals("Pengaturan Disimpan!", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        assertFalse(radio(R.id.radioTopRatedDark).isChecked)
        assertEquals(UserPreferencesManager.UI_MODE_GLASS, UserPreferencesManager.getUiMode(main))
        assertEquals("BLUE", UserPreferencesManager.getTopRatedTheme(main))
        assertEquals(UserPreferencesManager.WALLPAPER_URLS[1], UserPreferencesManager.getWallpaperMode(main))
        assertEquals("ORIGIN", UserPreferencesManager.getGroupFocusMode(main))
        assertTrue(UserPreferencesManager.isAutoStartEnabled(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgBackgroundWallpaper).visibility)
        assertEquals(R.drawable.bg_glass_3d_card_livetv, shadowOf(main.findViewById<View>(R.id.btnLiveTv).background).createdFromResId)
        assertEquals(R.drawable.bg_top_rated_blue, shadowOf(main.findViewById<View>(R.id.layoutTopRatedFrame).background).createdFromResId)
    }

    @Test
    fun randomWallpaperKeepsRotatingAfterAnotherScreen() {
        UserPreferencesManager.setUiMode(main, UserPreferencesManager.UI_MODE_GLASS)
        val glass = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val index = MainActivity::class.java.getDeclaredField("currentWallpaperIndex").apply { isAccessible = true }
        val paused = index.getInt(glass.get())
        glass.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals((paused + 2) % UserPreferencesManager.WALLPAPER_URLS.size, index.getInt(glass.get()))
    }

    @Test
    fun backReturnsToDashboardThenAsksBeforeExit() {
        click(R.id.btnNavSettings)
        @Suppress("DEPRECATION") main.onBackPressed()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainDashboardContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainSettingsContainer).visibility)

        @Suppress("DEPRECATION") main.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnExitNo).performClick()
        assertFalse(dialog.isShowing || main.isFinishing)

        @Suppress("DEPRECATION") main.onBackPressed()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnExitYes).performClick()
        assertTrue(main.isFinishing)
    }
}
