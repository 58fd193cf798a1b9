/*
 * Calls the app's rule objects directly, without any screen: M3U parsing, VOD and series group
 * ordering, favorites and history storage, playlist content checks, proxy URL decoding, and login
 * plus playlist failover through a client whose JSON login fails.
 */
package com.syralia.tv

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun parserReadsAttributesCarriesMetadataAndDropsNonUrls() {
        val progress = mutableListOf<Int>()
        // The expected list traces the rules. The BOM and a doubled # are accepted. The name is
        // the text after the last comma, so Satu, Dua gives Dua. An unquoted group value runs up
        // to the comma. The metadata carries to each following URL line, both http and rtp, while
        // not a url is dropped. tvg-name fills an empty name, #EXTGRP fills an empty group-title,
        // and quotes around a URL are stripped. An empty name becomes Saluran 4, taken from the
        // position, with group LAINNYA and a null logo.
        val items = PlaylistParser.parseM3U(
            "\uFEFF#EXTM3U\n##EXTINF:-1 tvg-logo='http://l/a.png' group=News tvg-id=x,Satu, Dua\r\n" +
                "http://s/1\nrtp://s/2\nnot a url\n#EXTINF:-1 tvg-name=\"Nama\" group-title=\"\",\n#EXTGRP:Olahraga\n\"http://s/3\"\n" +
                "#EXTINF:-1 logo=\"\",\nhttp://s/4\n", progress::add)
        assertEquals(
            listOf(
                ChannelItem("Dua", "http://l/a.png", "News tvg-id=x", "http://s/1"),
                ChannelItem("Dua", "http://l/a.png", "News tvg-id=x", "rtp://s/2"),
                ChannelItem("Nama", null, "Olahraga", "http://s/3"),
                ChannelItem("Saluran 4", null, "LAINNYA", "http://s/4")
            ), items)
        // Progress is reported once, as 100, for the whole parse.
        assertEquals(listOf(100), progress)
        // Blank input gives an empty list and reports no progress, so the list still holds only
        // the earlier 100.
        assertTrue(PlaylistParser.parseM3U("  \n", progress::add).isEmpty())
        assertEquals(listOf(100), progress)
    }

    @Test
    fun vodAndSeriesGroupsFollowThePriorityListThenTheirOwnOrder() {
        // ZETA stays ahead of ALPHA, as in the input, so names outside the priority ranking are
        // not sorted alphabetically.
        assertEquals(
            listOf("UPDATE PEKAN", "FILM TERBARU", "Action", "INDO HORROR 2", "INDO HORROR", "ZETA", "ALPHA"),
            VodSeriesGroupSorter.sortVodSeriesGroups(listOf("ZETA", "INDO HORROR", "Action", "ALPHA", "INDO HORROR 2", "FILM TERBARU", "UPDATE PEKAN")))
        assertEquals(listOf("FILM", "HORROR", "RO"), VodSeriesGroupSorter.sortVodSeriesGroups(listOf("RO", "HORROR", "FILM")))
    }

    @Test
    fun favoritesToggleByUrlOrNameAndGroupAndHistoryKeepsFiftyNewestFirst() {
        val context = AppDriver.app
        val item = ChannelItem("Satu", null, "News", "http://s/1")
        // Adding returns true. A copy that differs only in URL still counts as a favorite, so name
        // and group match without the URL. A copy with another name and a null group but the same
        // URL toggles the entry off, so the URL alone also matches.
        assertTrue(UserPreferencesManager.toggleFavorite(context, item))
        assertTrue(UserPreferencesManager.isFavorite(context, item.copy(streamUrl = "http://s/baru")))
        assertFalse(UserPreferencesManager.toggleFavorite(context, item.copy(name = "Lain", groupTitle = null)))
        assertTrue(UserPreferencesManager.getFavorites(context).isEmpty())

        // Trace: 51 distinct adds leave K51 down to K2, capped at 50 with K1 dropped. Adding K10
        // again moves it to the front instead of duplicating it, so K2 stays last.
        for (i in 1..51) UserPreferencesManager.addHistory(context, ChannelItem("K$i", null, "G", "http://s/$i"))
        UserPreferencesManager.addHistory(context, ChannelItem("K10", null, "G", "http://s/10"))
        val history = UserPreferencesManager.getHistory(context)
        assertEquals(50, history.size)
        assertEquals(listOf("K10", "K51", "K50"), history.take(3).map { it.name })
        assertEquals("K2", history.last().name)
    }

    @Test
    fun serverContentAndProxyRules() {
        assertTrue(ServerManager.isValidM3UContent("#EXTM3U\n"))
        // EXT-X text with a URL passes even without the #EXTM3U header.
        assertTrue(ServerManager.isValidM3UContent("#EXT-X stuff http://x"))
        assertFalse(ServerManager.isValidM3UContent("<html>Unauthorized</html>"))
        assertFalse(ServerManager.isValidM3UContent(null))

        // The real URL travels Base64-encoded in the url parameter. It is returned when it decodes
        // to http, but a decoded ftp URL or a missing parameter gives null.
        val encoded = Base64.encodeToString("http://real/list.m3u".toByteArray(), Base64.NO_WRAP)
        assertEquals("http://real/list.m3u", ServerManager.extractOriginalUrlFromProxy("http://p/playlist.php?url=$encoded&x=1"))
        val notUrl = Base64.encodeToString("ftp://x".toByteArray(), Base64.NO_WRAP)
        assertNull(ServerManager.extractOriginalUrlFromProxy("http://p/playlist.php?url=$notUrl"))
        assertNull(ServerManager.extractOriginalUrlFromProxy("http://p/get.php"))
    }

    @Test
    fun fallbackEndpointsSendCredentialsThatNeedEncoding() {
        AppDriver.ensureServer(AppDriver.TEST_ACCOUNTS)
        // A server whose JSON login is down leaves only the query-string endpoints.
        val jsonLoginDown = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().method != "POST") chain.proceed(chain.request())
            else Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("Down").body("".toResponseBody()).build()
        }.build()
        // The password holds &, #, + and %, which would cut or alter a query string unless
        // encoded. Success through this client also leaves directPlaylistUrl null.
        val login = ServerManager.performDualServerLogin(jsonLoginDown, AppDriver.app, "rina", "p&ss#1+%")
        assertTrue(login.isSuccess)
        assertNull(login.directPlaylistUrl)
        // The fetched playlist must pass the content check, so the encoded credentials must have
        // reached the playlist endpoint intact.
        assertTrue(ServerManager.isValidM3UContent(ServerManager.fetchPlaylistWithAutoFailover(jsonLoginDown, AppDriver.app, "rina", "p&ss#1+%")))
    }
}
