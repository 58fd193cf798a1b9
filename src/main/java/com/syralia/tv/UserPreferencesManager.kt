/*
 * Keeps the app's user settings and channel lists in one private SharedPreferences file named by
 * PREF_NAME, and each getter falls back to a fixed default when its key is absent. Favorites and
 * history are stored as JSON array strings. Each change reads the whole list through
 * parseChannelList, edits it in memory and writes it back through saveChannelList. The last played
 * channel is kept as four separate string keys instead. Overlay permission helpers and a group
 * title cleaner sit alongside, sharing no state with the stored settings.
 */
package com.syralia.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import org.json.JSONArray
import org.json.JSONObject

object UserPreferencesManager {
    /**
     * Every accessor opens this same file, so all keys below share one namespace and one editor
     * per write.
     */
    private const val PREF_NAME = "USER_SESSION"

    private const val KEY_UI_MODE = "UI_MODE"
    const val UI_MODE_STANDARD = "STANDARD"
    const val UI_MODE_GLASS = "GLASS_3D"

    private const val KEY_WALLPAPER_MODE = "WALLPAPER_MODE"
    const val WALLPAPER_RANDOM = "RANDOM"
    
    /**
     * Read by callers as the choices for a wallpaper; nothing in this object reads the list.
     */
    val WALLPAPER_URLS = listOf(
        "https://media.example/wallpaper/background.jpg",
        "https://media.example/wallpaper/background1.jpg",
        "https://media.example/wallpaper/background2.jpg",
        "https://media.example/wallpaper/background3.jpg",
        "https://media.example/wallpaper/background4.jpg"
    )

    private const val KEY_GROUP_FOCUS_MODE = "KEY_GROUP_FOCUS_MODE"
    const val FOCUS_MODE_ORIGIN = "ORIGIN"
    const val FOCUS_MODE_NEXT = "NEXT"

    private const val KEY_AUTO_START = "KEY_AUTO_START"
    private const val KEY_TOP_RATED_THEME = "TOP_RATED_THEME"
    const val TOP_RATED_THEME_DARK = "DARK"
    const val TOP_RATED_THEME_ORANGE = "ORANGE"
    const val TOP_RATED_THEME_PURPLE = "PURPLE"
    const val TOP_RATED_THEME_BLUE = "BLUE"

    private const val KEY_FAVORITES = "FAVORITES_JSON"
    private const val KEY_HISTORY = "HISTORY_JSON"

    private const val KEY_LAST_PLAYED_NAME = "LAST_PLAYED_NAME"
    private const val KEY_LAST_PLAYED_URL = "LAST_PLAYED_URL"
    private const val KEY_LAST_PLAYED_GROUP = "LAST_PLAYED_GROUP"
    private const val KEY_LAST_PLAYED_LOGO = "LAST_PLAYED_LOGO"

    // TOP RATED THEME
    fun getTopRatedTheme(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The elvis fallback covers a stored null, so callers always get a non-null theme, DARK
        // when nothing was saved.
        return prefs.getString(KEY_TOP_RATED_THEME, TOP_RATED_THEME_DARK) ?: TOP_RATED_THEME_DARK
    }

    fun setTopRatedTheme(context: Context, theme: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, but later reads in this process already see
        // the new value.
        prefs.edit().putString(KEY_TOP_RATED_THEME, theme).apply()
    }

    // UI MODE
    fun getUiMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_UI_MODE, UI_MODE_STANDARD) ?: UI_MODE_STANDARD
    }

    fun setUiMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_UI_MODE, mode).apply()
    }

    // WALLPAPER MODE
    fun getWallpaperMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_WALLPAPER_MODE, WALLPAPER_RANDOM) ?: WALLPAPER_RANDOM
    }

    fun setWallpaperMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_WALLPAPER_MODE, mode).apply()
    }

    // GROUP FOCUS MODE
    fun getGroupFocusMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // NEXT is the default here, not ORIGIN.
        return prefs.getString(KEY_GROUP_FOCUS_MODE, FOCUS_MODE_NEXT) ?: FOCUS_MODE_NEXT
    }

    fun setGroupFocusMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_GROUP_FOCUS_MODE, mode).apply()
    }

    // AUTO START
    fun isAutoStartEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_AUTO_START, false)
    }

    fun setAutoStartEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_AUTO_START, enabled).apply()
    }

    // OVERLAY PERMISSION
    fun checkOverlayPermission(context: Context): Boolean {
        // Overlays need no runtime grant before API 23, so older devices report true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            true
        }
    }

    fun requestOverlayPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                // NEW_TASK lets this start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                // A failed launch, for example when no settings screen handles the intent, is only
                // logged, and the caller gets no signal.
                e.printStackTrace()
            }
        }
    }

    // FAVORITES CRUD
    fun getFavorites(context: Context): List<ChannelItem> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty JSON array, so a first run yields an empty list.
        val jsonString = prefs.getString(KEY_FAVORITES, "[]") ?: "[]"
        return parseChannelList(jsonString)
    }

    fun isFavorite(context: Context, item: ChannelItem): Boolean {
        // Two channels count as the same when their stream URLs match, or when both name and group
        // title match; toggleFavorite and addHistory use the same rule.
        return getFavorites(context).any { it.streamUrl == item.streamUrl || (it.name == item.name && it.groupTitle == item.groupTitle) }
    }

    fun toggleFavorite(context: Context, item: ChannelItem): Boolean {
        val favorites = getFavorites(context).toMutableList()
        // Only the first match is removed, so an older duplicate stored by other means would
        // remain.
        val idx = favorites.indexOfFirst { it.streamUrl == item.streamUrl || (it.name == item.name && it.groupTitle == item.groupTitle) }
        val added = if (idx >= 0) {
            favorites.removeAt(idx)
            false
        } else {
            // New favorites go to the front, so the list reads newest first.
            favorites.add(0, item) // Add to top
            true
        }
        saveChannelList(context, KEY_FAVORITES, favorites)
        // Returns true when the item was added and false when it was removed.
        return added
    }

    // HISTORY CRUD
    fun getHistory(context: Context): List<ChannelItem> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val jsonString = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        return parseChannelList(jsonString)
    }

    fun addHistory(context: Context, item: ChannelItem) {
        val history = getHistory(context).toMutableList()
        // Remove matching to move to top
        history.removeAll { it.streamUrl == item.streamUrl || (it.name == item.name && it.groupTitle == item.groupTitle) }
        history.add(0, item)
        // Limit to 50 history entries
        if (history.size > 50) {
            history.removeAt(history.size - 1)
        }
        saveChannelList(context, KEY_HISTORY, history)
    }

    // LAST PLAYED CHANNEL
    fun getLastPlayedChannel(context: Context): ChannelItem? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Name and URL are required, so a missing one gives null instead of a partial channel.
        val name = prefs.getString(KEY_LAST_PLAYED_NAME, null) ?: return null
        val url = prefs.getString(KEY_LAST_PLAYED_URL, null) ?: return null
        val group = prefs.getString(KEY_LAST_PLAYED_GROUP, null)
        val logo = prefs.getString(KEY_LAST_PLAYED_LOGO, null)
        // A group or logo saved as null comes back here as an empty string, not null, unlike the
        // items returned by parseChannelList.
        return ChannelItem(name, logo, group, url)
    }

    fun setLastPlayedChannel(context: Context, item: ChannelItem) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_LAST_PLAYED_NAME, item.name)
            .putString(KEY_LAST_PLAYED_URL, item.streamUrl)
            .putString(KEY_LAST_PLAYED_GROUP, item.groupTitle ?: "")
            .putString(KEY_LAST_PLAYED_LOGO, item.logoUrl ?: "")
            .apply()
    }

    // UTILS JSON SERIALIZATION
    private fun saveChannelList(context: Context, key: String, list: List<ChannelItem>) {
        val jsonArray = JSONArray()
        for (item in list) {
            val obj = JSONObject().apply {
                put("name", item.name)
                // Empty strings stand in for null here, and parseChannelList turns them back into
                // null.
                put("logoUrl", item.logoUrl ?: "")
                put("groupTitle", item.groupTitle ?: "")
                put("streamUrl", item.streamUrl)
            }
            jsonArray.put(obj)
        }
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(key, jsonArray.toString()).apply()
    }

    private fun parseChannelList(jsonStr: String): List<ChannelItem> {
        val list = mutableListOf<ChannelItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val name = obj.optString("name", "")
                // Empty logo and group values become null again, undoing the mapping in
                // saveChannelList.
                val logo = obj.optString("logoUrl", "").let { if (it.isEmpty()) null else it }
                val group = obj.optString("groupTitle", "").let { if (it.isEmpty()) null else it }
                val url = obj.optString("streamUrl", "")
                // Entries without a name or stream URL are dropped, not stored with blanks.
                if (name.isNotEmpty() && url.isNotEmpty()) {
                    list.add(ChannelItem(name, logo, group, url))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}

/**
 * Gives an empty string for null or empty input. Otherwise it removes a fixed set of marker
 * characters and every hyphen, then trims only the ends. For example, "NEWS - HD" becomes "NEWS
 * HD", keeping both inner spaces.
 */
fun String?.cleanGroupTitle(): String {
    if (this == null || this.isEmpty()) return ""
    return this.replace("\u2713", "")
        .replace("\u2714", "")
        .replace("\u2611", "")
        .replace("\u221a", "")
        .replace("\ud83d\uddf8", "")
        .replace("\u2022", "")
        .replace("-", "")
        .trim()
}
