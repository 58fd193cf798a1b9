/*
 * Signs a device in to a streaming server and downloads an M3U playlist from it. The chosen server
 * host and playlist link are kept in the "USER_SESSION" shared preferences. Login posts JSON
 * credentials to api.php on each entry of SERVERS and falls back to GET query-string endpoints; on
 * success it stores the host and the first playlist URL. Playlist fetching reads those stored
 * values first, then asks each server again for playlist URLs, unwraps playlist.php?url= proxy
 * links, and finally tries fixed get.php and .m3u paths, each with several User-Agent headers.
 * Every network method except sendChannelTracking calls OkHttp's execute() and blocks its thread,
 * so callers must run it off the main thread.
 */
package com.syralia.tv

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds no state in memory: each call reads the host and playlist link from shared preferences
 * again, so a value written by one call is seen by the next.
 */
object ServerManager {
    private const val PREF_NAME = "USER_SESSION"
    private const val KEY_ACTIVE_SERVER = "ACTIVE_SERVER_HOST"
    private const val KEY_CUSTOM_PLAYLIST_URL = "CUSTOM_PLAYLIST_URL"
    
    // Server default
    const val SERVER_HOMETV = "http://stream-server.example"
    
    // Daftar domain server utama target
    val SERVERS = listOf(
        SERVER_HOMETV
    )

    /**
     * On success workingServerHost is set and errorMessage is null; on failure only errorMessage
     * is set. directPlaylistUrl stays null when the query-string fallback logged in or the
     * response had no usable playlist entry.
     */
    data class LoginResult(
        val isSuccess: Boolean,
        val workingServerHost: String?,
        val expDate: String?,
        val directPlaylistUrl: String?,
        val errorMessage: String?
    )

    /**
     * The same string goes into the User-Agent header of every request here and into the tracking
     * JSON body. The Android release falls back to "12" and the model to "Android TV" when the
     * platform reports null.
     */
    fun getUserAgent(): String {
        val androidVersion = Build.VERSION.RELEASE ?: "12"
        val deviceModel = Build.MODEL ?: "Android TV"
        return "c2t5bmV0cGxheXNnb3JvbnRhbG8= | Android $androidVersion | $deviceModel"
    }

    /**
     * Falls back to a fixed id when ANDROID_ID is null or the lookup throws, so all such devices
     * report the same X-Device-ID.
     */
    fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            androidId ?: "001122334455"
        } catch (e: Exception) {
            "001122334455"
        }
    }

    /**
     * Returns SERVER_HOMETV until a login or fetch has saved a host.
     */
    fun getActiveServer(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACTIVE_SERVER, SERVER_HOMETV) ?: SERVER_HOMETV
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a following
     * getActiveServer already sees the new host.
     */
    fun setActiveServer(context: Context, serverHost: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_ACTIVE_SERVER, serverHost).apply()
    }

    fun getSavedCustomPlaylistUrl(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_CUSTOM_PLAYLIST_URL, null)
    }

    /**
     * Passing null to putString removes the key, so a later getSavedCustomPlaylistUrl returns null
     * again.
     */
    fun setSavedCustomPlaylistUrl(context: Context, url: String?) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CUSTOM_PLAYLIST_URL, url).apply()
    }

    // Mengekstrak URL target asli dari link proxy playlist.php?url=...
    fun extractOriginalUrlFromProxy(url: String): String? {
        return try {
            if (url.contains("playlist.php?url=")) {
                val encodedPart = url.substringAfter("playlist.php?url=").substringBefore("&")
                val decodedPart = URLDecoder.decode(encodedPart, "UTF-8")
                val cleanBase64 = decodedPart.replace(" ", "+")
                val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                val decodedUrl = String(bytes, Charsets.UTF_8).trim()
                if (decodedUrl.startsWith("http://") || decodedUrl.startsWith("https://")) decodedUrl else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The check ignores case. A body passes if it has an "#EXTM3U" header or an "#EXTINF:" entry,
     * or if it contains both "#ext" and "http" anywhere. A 200 HTML error page with none of these
     * fails.
     */
    fun isValidM3UContent(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        val lower = body.lowercase()
        return lower.contains("#extm3u") || 
               lower.contains("#extinf:") || 
               (lower.contains("#ext") && lower.contains("http"))
    }

    // Cek apakah ada server yang merespons
    fun checkAnyServerPing(): Boolean {
        // Sends a HEAD request to each server root with 3.5 s connect and read timeouts. The first
        // 2xx or 3xx answer returns true. An exception or any other status moves on to the next
        // server.
        for (server in SERVERS) {
            try {
                val url = URL("$server/")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 3500
                connection.readTimeout = 3500
                connection.requestMethod = "HEAD"
                val responseCode = connection.responseCode
                if (responseCode in 200..399) {
                    return true
                }
            } catch (e: Exception) {
                continue
            }
        }
        return false
    }

    // Proses login utama ke endpoint api.php
    fun performDualServerLogin(client: OkHttpClient, context: Context, user: String, pass: String): LoginResult {
        // Makes two kinds of attempt per server. First comes a JSON POST to api.php. If that is
        // rejected or throws, GET requests carrying the credentials in the query follow. The first
        // accepted answer is saved and returned, and later servers are not contacted.
        val deviceId = getDeviceId(context)
        val userAgent = getUserAgent()
        // newBuilder keeps the caller's client unchanged. The copy follows redirects, including
        // http-to-https, and allows 25 s for connecting and for reading.
        val dynamicClient = client.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()

        for (server in SERVERS) {
            try {
                val body = JSONObject().apply {
                    put("username", user)
                    put("password", pass)
                    put("device_id", deviceId)
                }
                val jsonType = "application/json; charset=utf-8".toMediaType()
                val requestBody = body.toString().toRequestBody(jsonType)

                val request = Request.Builder()
                    .url("$server/api.php")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Device-ID", deviceId)
                    .addHeader("HTTP_X_DEVICE_ID", deviceId)
                    .post(requestBody)
                    .build()

                val response = dynamicClient.newCall(request).execute()
                val resBody = response.body?.string()

                if (response.isSuccessful && !resBody.isNullOrEmpty()) {
                    val json = JSONObject(resBody)
                    val success = json.optBoolean("success", false)
                    val userInfo = json.optJSONObject("user_info")
                    // When user_info is absent, auth is derived from "success". Either flag grants
                    // login, so {"success":false,"user_info":{"auth":1}} is accepted.
                    val authStatus = userInfo?.optInt("auth", 0) ?: if (success) 1 else 0

                    if (success || authStatus == 1) {
                        val sessionInfo = json.optJSONObject("session_info")
                        // Prefers session_info.expired_at and falls back to user_info.exp_date.
                        // The result can be "" when user_info lacks exp_date, or null when
                        // user_info is missing.
                        val expDate = sessionInfo?.optString("expired_at", "")?.takeIf { it.isNotEmpty() }
                            ?: userInfo?.optString("exp_date", "")

                        val playlistArray = json.optJSONArray("playlist")
                        var playlistUrl: String? = null
                        if (playlistArray != null && playlistArray.length() > 0) {
                            // Only the first playlist entry is used. An empty "url" counts as
                            // none.
                            playlistUrl = playlistArray.optJSONObject(0)?.optString("url")?.takeIf { it.isNotEmpty() }
                        }

                        // Simpan setting login ke preferensi lokal
                        setActiveServer(context, server)
                        // Saving null here also clears a playlist link left from an earlier
                        // session, so fetchPlaylistWithAutoFailover will not try a stale link
                        // first.
                        setSavedCustomPlaylistUrl(context, playlistUrl)

                        return LoginResult(
                            isSuccess = true,
                            workingServerHost = server,
                            expDate = expDate,
                            directPlaylistUrl = playlistUrl,
                            errorMessage = null
                        )
                    }
                }
            } catch (e: Exception) {}

            // Fallback lewat player_api.php
            val userQ = URLEncoder.encode(user, "UTF-8")
            val passQ = URLEncoder.encode(pass, "UTF-8")
            // Runs when the POST threw and also when it answered without success. URL-encoding
            // keeps characters such as '&' or spaces in the credentials from breaking the query.
            val fallbackLinks = listOf(
                "$server/player_api.php?username=$userQ&password=$passQ",
                "$server/api.php?username=$userQ&password=$passQ"
            )

            for (link in fallbackLinks) {
                try {
                    val fallbackReq = Request.Builder()
                        .url(link)
                        .addHeader("User-Agent", userAgent)
                        .addHeader("X-Device-ID", deviceId)
                        .addHeader("HTTP_X_DEVICE_ID", deviceId)
                        .build()

                    val fallbackRes = dynamicClient.newCall(fallbackReq).execute()
                    val fallbackBody = fallbackRes.body?.string()

                    if (fallbackRes.isSuccessful && !fallbackBody.isNullOrEmpty()) {
                        val json = JSONObject(fallbackBody)
                        val success = json.optBoolean("success", false)
                        val userInfo = json.optJSONObject("user_info")
                        val authStatus = userInfo?.optInt("auth", 0) ?: if (success) 1 else 0

                        // The expiry order is the reverse of the POST path: user_info.exp_date
                        // first, then session_info.expired_at. The saved playlist link is left
                        // unchanged.
                        if (authStatus == 1 || success) {
                            val exp = userInfo?.optString("exp_date", "")?.takeIf { it.isNotEmpty() }
                                ?: json.optJSONObject("session_info")?.optString("expired_at", "")

                            setActiveServer(context, server)
                            return LoginResult(
                                isSuccess = true,
                                workingServerHost = server,
                                expDate = exp,
                                directPlaylistUrl = null,
                                errorMessage = null
                            )
                        }
                    }
                } catch (e: Exception) {}
            }
        }
        // Reached only after every server and both fallback links failed. Network errors and
        // rejected credentials give the same message.
        return LoginResult(false, null, null, null, "Username atau password salah!")
    }

    /**
     * Tries four User-Agent strings in order and returns the first body that comes back successful
     * and passes isValidM3UContent. A 200 response that is not a playlist counts as a failure. A
     * dead URL can cost four requests, each up to the client's timeouts.
     */
    private fun tryFetchM3U(client: OkHttpClient, url: String, deviceId: String): String? {
        val userAgents = listOf(
            getUserAgent(),
            "VLC/3.0.18 (Android)",
            "Mozilla/5.0 (SMART-TV; LINUX; Tizen 6.0) AppleWebKit/537.36",
            "IPTVSmartersPlayer/3.1.5 (Linux;Android 12)"
        )
        for (ua in userAgents) {
            try {
                val req = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", ua)
                    .addHeader("X-Device-ID", deviceId)
                    .addHeader("HTTP_X_DEVICE_ID", deviceId)
                    .build()
                val response = client.newCall(req).execute()
                val resBody = response.body?.string()
                if (response.isSuccessful && isValidM3UContent(resBody)) {
                    return resBody
                }
            } catch (e: Exception) { continue }
        }
        return null
    }

    // Ambil playlist dengan failover antar server
    fun fetchPlaylistWithAutoFailover(client: OkHttpClient, context: Context, user: String, pass: String): String? {
        // Returns the first valid playlist text found, trying sources in this order: the saved
        // link, playlist URLs from each server's api.php, then fixed fallback paths. Each success
        // updates the saved host and, for playlist links, the saved link.
        val lastSavedServer = getActiveServer(context)
        val deviceId = getDeviceId(context)
        val userAgent = getUserAgent()
        val dynamicClient = client.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            
        // Coba playlist yang tersimpan lebih dulu
        val savedCustomPlaylist = getSavedCustomPlaylistUrl(context)
        // The proxy's unwrapped target is tried before the proxy link itself. A direct source that
        // answers saves the round trip through the proxy.
        if (!savedCustomPlaylist.isNullOrEmpty()) {
            val realSourceInside = extractOriginalUrlFromProxy(savedCustomPlaylist)
            if (!realSourceInside.isNullOrEmpty()) {
                val msgSrc = tryFetchM3U(dynamicClient, realSourceInside, deviceId)
                if (msgSrc != null) return msgSrc
            }
            val m3u = tryFetchM3U(dynamicClient, savedCustomPlaylist, deviceId)
            if (m3u != null) return m3u
        }

        // The last working host is scanned first and the others follow without it appearing twice.
        // A saved host that is no longer in SERVERS is still scanned first.
        val serversToScan = mutableListOf<String>()
        serversToScan.add(lastSavedServer)
        serversToScan.addAll(SERVERS.filter { it != lastSavedServer })

        for (server in serversToScan) {
            val validPlaylistUrls = mutableListOf<String>()
            try {
                val loginRawBody = JSONObject().apply {
                    put("username", user)
                    put("password", pass)
                    put("device_id", deviceId)
                }
                val jsonType = "application/json; charset=utf-8".toMediaType()
                val loginRequestBody = loginRawBody.toString().toRequestBody(jsonType)

                val loginReq = Request.Builder()
                    .url("$server/api.php")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Device-ID", deviceId)
                    .addHeader("HTTP_X_DEVICE_ID", deviceId)
                    .post(loginRequestBody)
                    .build()

                val loginRes = dynamicClient.newCall(loginReq).execute()
                val loginBodyString = loginRes.body?.string()

                // Unlike login, this keeps every non-empty playlist URL from the response. A
                // failed, empty or unparsable reply leaves the list empty, and the fixed endpoints
                // below still get tried.
                if (loginRes.isSuccessful && !loginBodyString.isNullOrEmpty()) {
                    val json = JSONObject(loginBodyString)
                    val plArray = json.optJSONArray("playlist")
                    if (plArray != null && plArray.length() > 0) {
                        for (i in 0 until plArray.length()) {
                            val plObj = plArray.optJSONObject(i)
                            val plUrl = plObj?.optString("url", "") ?: ""
                            if (plUrl.isNotEmpty()) validPlaylistUrls.add(plUrl)
                        }
                    }
                }
            } catch (e: Exception) {}

            // Places the saved link first for every server unless the server's own list already
            // has it. The link was already tried above, so this retries it before the server's own
            // entries.
            getSavedCustomPlaylistUrl(context)?.let { saved ->
                if (saved.isNotEmpty() && !validPlaylistUrls.contains(saved)) {
                    validPlaylistUrls.add(0, saved)
                }
            }

            // Each URL is tried unwrapped first, then as given. On success the link is saved in
            // its original proxy form, so the next call unwraps it again.
            for (plUrl in validPlaylistUrls) {
                val realUrl = extractOriginalUrlFromProxy(plUrl)
                if (!realUrl.isNullOrEmpty()) {
                    val m3u = tryFetchM3U(dynamicClient, realUrl, deviceId)
                    if (m3u != null) {
                        setActiveServer(context, server)
                        setSavedCustomPlaylistUrl(context, plUrl)
                        return m3u
                    }
                }
                val m3u = tryFetchM3U(dynamicClient, plUrl, deviceId)
                if (m3u != null) {
                    setActiveServer(context, server)
                    setSavedCustomPlaylistUrl(context, plUrl)
                    return m3u
                }
            }

            val userQ = URLEncoder.encode(user, "UTF-8")
            val passQ = URLEncoder.encode(pass, "UTF-8")
            // These are the last resort for this server. A success here saves only the host; the
            // saved playlist link is left unchanged.
            val fallbackEndpoints = listOf(
                "$server/get.php?username=$userQ&password=$passQ&type=m3u_plus&output=ts",
                "$server/get.php?username=$userQ&password=$passQ&type=m3u",
                "$server/m3u/playlist.m3u",
                "$server/playlist.m3u"
            )
            for (fallback in fallbackEndpoints) {
                val m3u = tryFetchM3U(dynamicClient, fallback, deviceId)
                if (m3u != null) {
                    setActiveServer(context, server)
                    return m3u
                }
            }
        }
        // Every saved link, server playlist and fallback endpoint failed.
        return null
    }

    /**
     * Returns at once. The host and device id are read on the caller's thread before the request
     * is queued. The POST runs in a new IO coroutine that the caller gets no handle to, so it
     * cannot be awaited or cancelled. The response is closed unread, and any failure is dropped
     * silently.
     */
    fun sendChannelTracking(client: OkHttpClient, context: Context, channelName: String) {
        val activeServer = getActiveServer(context)
        val deviceId = getDeviceId(context)
        val userAgent = getUserAgent()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val requestJson = JSONObject().apply {
                    put("channel", channelName)
                    put("device_id", deviceId)
                    put("user_agent", userAgent)
                }
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = requestJson.toString().toRequestBody(mediaType)

                val request = Request.Builder()
                    .url("$activeServer/tracking.php")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Device-ID", deviceId)
                    .addHeader("HTTP_X_DEVICE_ID", deviceId)
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().close()
            } catch (e: Exception) {
                // Abaikan
            }
        }
    }
}
