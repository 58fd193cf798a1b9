/*
 * Shows one playlist category (live TV, movies, series or search results) as a sidebar of groups
 * beside a grid of channels. loadPlaylist either passes an already cached playlist to a background
 * worker, or fetches and parses the M3U itself, filters it by category and builds `groupsList`
 * with the chosen group. updateTitleAndChannelList then turns `selectedGroup` into the grid
 * contents. `categoryChannels`, `groupsList`, `selectedGroup` and `channelAdapter` are shared by
 * the loaders, the focus helpers, the search dialog and the nested adapters. Three main-looper
 * handlers drive a one-second clock, a ten-second wallpaper rotation and a ten-second silent
 * playlist refresh; onResume starts them and onPause removes them. Opening a channel publishes a
 * whole-playlist list to PlaylistDataHolder and passes the channel's index in it to
 * PlayerActivity.
 */
package com.syralia.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The nested adapters get this activity by casting their item view's context, then call its focus
 * helpers and span helpers and read `selectedGroup` and `currentCategoryName`.
 */
class ChannelListActivity : AppCompatActivity() {

    internal lateinit var recyclerGroups: RecyclerView
    /**
     * Stays null until something assigns it; the silent update reaches it through a safe call, so
     * the sidebar refresh is skipped while it is unset.
     */
    internal var groupSidebarAdapter: GroupSidebarAdapter? = null

    internal lateinit var recyclerView: RecyclerView
    internal lateinit var progressBar: ProgressBar
    private lateinit var textTitle: TextView
    private lateinit var txtProClock: TextView
    private lateinit var txtProDate: TextView

    // Header Group Indicators
    private lateinit var txtGroupHeader: TextView
    /**
     * These header labels are blanked in onCreate and filled by updateTitleAndChannelList, which
     * sets the group name and the item count.
     */
    internal lateinit var txtGroupCount: TextView
    internal lateinit var txtActiveGroupName: TextView
    internal lateinit var txtActiveChannelCount: TextView

    /**
     * One client is shared by the first load and every silent refresh.
     */
    private val client = OkHttpClient()
    /**
     * Read from the stored session in onCreate; the account button rereads the stored value first
     * and falls back to this one.
     */
    internal var expDate: String? = null
    
    // Cache for categorized channels in this category
    internal var categoryChannels = listOf<ChannelItem>()
    /**
     * Together with `categoryChannels` above, which holds the current category's channels or the
     * search matches, this list is rebuilt on every load and refresh. Index 0 is the "MY
     * FAVORITES" pseudo group except in SEARCH, so the default selection takes index 1, the first
     * real group.
     */
    internal var groupsList = listOf<String>()
    /**
     * An empty value means no group filter: updateTitleAndChannelList then shows all of
     * `categoryChannels`, which is the SEARCH default.
     */
    var selectedGroup: String = ""

    /**
     * The keys LIVE_TV, MOVIES, SERIES and SEARCH choose the branches throughout the class; any
     * other value falls to each `when` default.
     */
    var currentCategoryName: String = "LIVE_TV"
    private var username: String = ""
    private var password: String = ""
    /**
     * Created once by the first updateTitleAndChannelList call; later calls only swap its data, so
     * its click lambda stays the same.
     */
    private var channelAdapter: ChannelAdapter? = null

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms. The time uses the device locale and the date uses Indonesian
     * day and month names. onPause removes the pending post, so each onResume starts a single
     * chain again.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val dateFormat = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
            val now = Date()
            txtProClock.text = timeFormat.format(now)
            txtProDate.text = dateFormat.format(now)
            // The delay counts from this run, so the seconds shown can drift slightly but never
            // stack up into several chains.
            clockHandler.postDelayed(this, 1000L)
        }
    }

    private var wallpaperTimerHandler = Handler(Looper.getMainLooper())
    private var wallpaperRunnable: Runnable? = null
    /**
     * Not reset when the timer restarts, so random mode continues the sequence after a pause
     * instead of starting over.
     */
    private var currentWallpaperIndex = 0

    // ── Auto-Update Timer ──
    private val AUTO_UPDATE_INTERVAL_MS = 10 * 1000L   // 10 detik
    /**
     * Separate from the clock handler, so stopAutoUpdateTimer removes only the refresh and not the
     * clock.
     */
    private val autoUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Does nothing and stops rescheduling once the activity is finishing or destroyed. Each run
     * starts a new network fetch, whether or not an earlier one has finished.
     */
    private val autoUpdateRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                performSilentPlaylistUpdate()
                // Reschedule next update
                autoUpdateHandler.postDelayed(this, AUTO_UPDATE_INTERVAL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI(this) // Menyembunyikan/Menghapus status bar agar layar benar-benar Full Screen
        setContentView(R.layout.activity_channel_list)

        recyclerView = findViewById(R.id.recyclerChannels)
        recyclerGroups = findViewById(R.id.recyclerGroups)
        progressBar = findViewById(R.id.progressBar)
        textTitle = findViewById(R.id.textTitle)
        txtProClock = findViewById(R.id.txtProClock)
        txtProDate = findViewById(R.id.txtProDate)
        txtGroupHeader = findViewById(R.id.txtGroupHeader)
        txtGroupCount = findViewById(R.id.txtGroupCount)
        txtActiveGroupName = findViewById(R.id.txtActiveGroupName)
        txtActiveChannelCount = findViewById(R.id.txtActiveChannelCount)

        // Grid hybrid span count
        val spanCount = if (isTvDevice()) 5 else calculateSpanCount(130)
        
        // TV devices get a fixed 5 columns; other devices get one column per 130 dp, with at least
        // 3. ChannelAdapter repeats the same formula to work out rows for D-pad locking, so the
        // two must stay in step.
        recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        recyclerGroups.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Intent extras take priority over the stored session. The chained elvis operators turn a
        // missing value in both places into "", which the check at the end of onCreate rejects.
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        username = intent.getStringExtra("USERNAME") ?: prefs.getString("USERNAME", "") ?: ""
        password = intent.getStringExtra("PASSWORD") ?: prefs.getString("PASSWORD", "") ?: ""
        expDate = prefs.getString("EXP_DATE", null)

        // Read target category
        currentCategoryName = intent.getStringExtra("CATEGORY_NAME") ?: "LIVE_TV"
        // Tampilkan title secara dinamis sesuai kategori/pencarian utama (Live TV / Movies / Series / Search)
        textTitle.text = getCategoryDisplayTitle(currentCategoryName)

        // Update custom header hints based on category
        val headerHint = when (currentCategoryName) {
            "MOVIES" -> "GRUP VOD"
            "SERIES" -> "GRUP SERIES"
            else -> "GRUP SALURAN"
        }
        // The sidebar heading follows the category: movies and series have their own labels, and
        // every other key, search included, uses the channel label.
        txtGroupHeader.text = headerHint
        txtGroupCount.text = ""
        txtActiveGroupName.text = ""
        txtActiveChannelCount.text = ""
        // Tombol Favorit di-hide
        findViewById<View>(R.id.btnProFavorites)?.visibility = View.GONE

        // Configure Top Bar icons
        // dpad_down: pindahkan focus langsung ke list grup sidebar
        val setupIcon = { view: View ->
            view.nextFocusDownId = R.id.recyclerGroups
            var restingBackground: Drawable? = null
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // The background is captured on each focus gain rather than once at setup,
                    // because applyUiMode replaces it on every resume; the blur branch then
                    // restores whatever that mode last set.
                    restingBackground = v.background
                    v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start()
                    v.translationZ = 12f
                    v.setBackgroundResource(R.drawable.bg_topbar_icon_focus)
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    v.translationZ = 0f
                    v.background = restingBackground // as applyUiMode left it
                }
            }
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // DPAD_DOWN is consumed here so focus lands on the group that is currently
                    // selected, not on whichever sidebar row is nearest; nextFocusDownId above
                    // only applies if this listener is not reached.
                    focusActiveSelectedGroup()
                    true
                } else false
            }
        }

        // btnProFavorites sudah di-hide di baris sebelumnya; tidak perlu setup listener-nya
        val btnHistory = findViewById<View?>(R.id.btnProHistory)
        // Each icon is looked up as nullable and wired only when it is present in the layout.
        val btnAccount = findViewById<View?>(R.id.btnProAccount)
        val btnSearch = findViewById<View?>(R.id.btnProSearch)
        
        if (btnHistory != null) {
            setupIcon(btnHistory)
            btnHistory.setOnClickListener { showHistoryDialog() }
        }
        if (btnAccount != null) {
            setupIcon(btnAccount)
            btnAccount.setOnClickListener {
                // Rereads EXP_DATE at click time, so a value stored after this screen opened is
                // shown; the field acts as the default.
                val currentExp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("EXP_DATE", expDate)
                showAccountInfoDialog(currentExp ?: expDate)
            }
        }
        if (btnSearch != null) {
            setupIcon(btnSearch)
            btnSearch.setOnClickListener { showSearchDialog() }
        }

        // Both credentials must be non-empty. Otherwise the screen shows a toast and finishes
        // without styling or loading, and the auto-update runnable later refuses to fetch.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            applyUiMode()
            loadPlaylist(username, password, currentCategoryName)
        } else {
            showCustomToast(this, "Username/Password tidak ditemukan!")
            finish()
        }
    }

    /**
     * Restarts the clock, the UI-mode styling with its wallpaper timer, and the auto-update that
     * onPause stopped. The favorites view is rebuilt because favorites are read fresh from
     * preferences each time and may have changed while another screen was open.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI(this) // Jaga agar tetap full-screen
        clockHandler.post(clockRunnable)
        applyUiMode()
        if (selectedGroup == "MY FAVORITES") {
            updateTitleAndChannelList(currentCategoryName)
        }
        // Pulihkan posisi grid ke saluran terakhir yang ditonton (setelah player dibuka dari channel ini)
        focusLastPlayedChannel()
        // Aktifkan timer auto-update playlist berkala
        startAutoUpdateTimer()
    }

    /**
     * Menyoroti secara instan grup lompatan jika perlu dan focus kursor di grid channel terakhir yang diputar.
     */
    private fun focusLastPlayedChannel() {
        // Returns at once when nothing has been played. Otherwise it may switch to that channel's
        // group, then scrolls to the channel and focuses it.
        val lastPlayed = UserPreferencesManager.getLastPlayedChannel(this) ?: return
        
        // Cek apakah grup channel itu ada di dalam list grup
        val lastGroup = lastPlayed.groupTitle
        // The group is switched only when it still exists in the current `groupsList`; a channel
        // whose group has disappeared after a refresh leaves the selection alone.
        if (!lastGroup.isNullOrEmpty() && groupsList.contains(lastGroup)) {
            // Switching is skipped while on MY FAVORITES, so a channel started from favorites
            // returns to the favorites view.
            if (selectedGroup != lastGroup && selectedGroup != "MY FAVORITES") {
                selectedGroup = lastGroup
                updateTitleAndChannelList(currentCategoryName)
                // Update tampilan radio chip di sidebar grup
                recyclerGroups.adapter?.notifyDataSetChanged()
            }
        }

        val currentAdapter = channelAdapter
        val list = currentAdapter?.data ?: emptyList()
        // Matches on stream URL first, then on name plus group. For example, a channel whose URL
        // changed after a refresh is still found if its name and group are unchanged.
        val index = list.indexOfFirst { it.streamUrl == lastPlayed.streamUrl || (it.name == lastPlayed.name && it.groupTitle == lastPlayed.groupTitle) }
        
        if (index >= 0) {
            recyclerView.scrollToPosition(index)
            // The 100 ms delay gives the layout time to bind the holder after scrolling; if it is
            // still not bound, the first visible child takes focus instead.
            recyclerView.postDelayed({
                // Fokus ke item tersebut, atau ke anak pertama bila item belum ter-render
                recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                    ?: recyclerView.getChildAt(0)?.requestFocus()
            }, 100)
        }
    }

    /**
     * Stops all three timers, so no fetch, wallpaper load or clock tick runs while another screen
     * is in front.
     */
    override fun onPause() {
        super.onPause()
        clockHandler.removeCallbacks(clockRunnable)
        stopWallpaperTimer()
        stopAutoUpdateTimer()
    }

    /**
     * Cancels any earlier rotation first, because applyUiMode calls this on every resume and
     * chains would otherwise pile up. Glass mode shows the wallpaper view; every other mode hides
     * it.
     */
    private fun startWallpaperTimerIfApplicable() {
        stopWallpaperTimer()
        if (isDestroyed || isFinishing) return

        // The wallpaper setting is either the random marker or a value handed straight to Glide as
        // the image to load.
        val layoutMode = UserPreferencesManager.getUiMode(this)
        val wpMode = UserPreferencesManager.getWallpaperMode(this)
        val imgBackground = findViewById<ImageView?>(R.id.imgBackgroundWallpaper)

        if (layoutMode == UserPreferencesManager.UI_MODE_GLASS) {
            imgBackground?.visibility = View.VISIBLE

            // Cross-fading over 1000 ms lets the previous image fade out under the new one.
            val crossFadeFactory = DrawableCrossFadeFactory.Builder(1000)
                .setCrossFadeEnabled(true)
                .build()

            // In random mode the runnable walks through WALLPAPER_URLS and reposts itself; any
            // other setting loads a single image with no timer, leaving `wallpaperRunnable` null.
            if (wpMode == UserPreferencesManager.WALLPAPER_RANDOM) {
                val runnable = object : Runnable {
                    override fun run() {
                        if (isDestroyed || isFinishing) return

                        // Extract the currently displayed wallpaper as placeholder for smooth transition
                        val currentPlaceholder = imgBackground?.drawable?.let {
                            // After a cross-fade the view holds a TransitionDrawable whose layer 1
                            // is the image that faded in. Using that layer as the placeholder
                            // keeps the last image on screen without nesting old transitions
                            // inside new ones.
                            if (it is TransitionDrawable) {
                                it.getDrawable(1)
                            } else {
                                it
                            }
                        }

                        val urls = UserPreferencesManager.WALLPAPER_URLS
                        // The index advances before loading, so each start shows the entry after
                        // the saved one. For example, with 4 URLs and index 3, the next index is
                        // (3 + 1) % 4 = 0.
                        currentWallpaperIndex = (currentWallpaperIndex + 1) % urls.size
                        val nextUrl = urls[currentWallpaperIndex]
                        imgBackground?.let { img ->
                            try {
                                // The request is tied to the application context, so Glide does
                                // not bind its lifetime to this activity's lifecycle; the checks
                                // on finishing and destroyed stop further rotations.
                                Glide.with(applicationContext)
                                    .load(nextUrl)
                                    .placeholder(currentPlaceholder)
                                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .into(img)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Reposts only while the activity is alive. stopWallpaperTimer removes the
                        // pending post through the stored reference.
                        if (!isDestroyed && !isFinishing) {
                            wallpaperTimerHandler.postDelayed(this, 10000L) // Ganti setiap 10 detik
                        }
                    }
                }
                // Stored before the first run, so a stop issued while the chain is running can
                // still find it and remove it.
                wallpaperRunnable = runnable
                runnable.run() // Jalankan langsung
            } else {
                // Specific wallpaper: load once, crossfading from the current one
                val currentPlaceholder = imgBackground?.drawable?.let {
                    // Same placeholder rule as in random mode, so switching to a fixed wallpaper
                    // still cross-fades from the image shown last.
                    if (it is TransitionDrawable) {
                        it.getDrawable(1)
                    } else {
                        it
                    }
                }

                imgBackground?.let { img ->
                    try {
                        Glide.with(applicationContext)
                            .load(wpMode)
                            .placeholder(currentPlaceholder)
                            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .into(img)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            imgBackground?.visibility = View.GONE
        }
    }

    /**
     * Clearing the reference after removal lets the next start tell that no chain is pending.
     */
    private fun stopWallpaperTimer() {
        wallpaperRunnable?.let {
            wallpaperTimerHandler.removeCallbacks(it)
        }
        wallpaperRunnable = null
    }

    /**
     * Sets the header colour and the top-bar icon backgrounds for the glass mode or the default
     * mode, then always restarts the wallpaper handling so a mode changed in settings takes effect
     * on return.
     */
    private fun applyUiMode() {
        val mode = UserPreferencesManager.getUiMode(this)
        val headerLayout = findViewById<View?>(R.id.stickyHeaderContainer)
        val iconIds = listOf(R.id.btnProFavorites, R.id.btnProHistory, R.id.btnProAccount, R.id.btnProSearch)
        
        // The hidden favorites icon is restyled along with the others; only its visibility keeps
        // it off screen.
        if (mode == UserPreferencesManager.UI_MODE_GLASS) {
            headerLayout?.setBackgroundColor(Color.parseColor("#4D001A33"))
            for (id in iconIds) {
                val btn = findViewById<View?>(id)
                btn?.setBackgroundResource(R.drawable.bg_glass_3d_topbar_item)
            }
        } else {
            headerLayout?.setBackgroundColor(Color.parseColor("#0C1329"))
            for (id in iconIds) {
                val btn = findViewById<View?>(id)
                btn?.setBackgroundResource(R.drawable.bg_group_chip)
            }
        }
        startWallpaperTimerIfApplicable()
    }

    /**
     * When the window regains focus, for example after a dialog closes, focus moves to the
     * selected group unless a list already holds it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI(this)
            if (!recyclerGroups.hasFocus() && !recyclerView.hasFocus()) {
                focusActiveSelectedGroup()
            }
        }
    }

    // --- DEVICE / SPAN HELPERS ---

    private fun isTvDevice(): Boolean {
        // Checks run in order and the first match decides; any exception counts as TV. For
        // example, a phone with a touchscreen and telephony fails the first three checks and
        // returns false at the telephony check, before the name match.
        try {
            // Deteksi Android Version <= 23 (Android 6 Marshmallow STB lama)
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                // API 23 and below is always treated as TV, whatever the hardware reports.
                return true
            }

            // 1. Metadata Cek Mode (Paling akurat sebagai UI/UX TV)
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            // The system's television UI mode is checked before any package feature.
            if (uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true
            }

            // The feature checks after this point come in order: leanback means TV, no touchscreen
            // means TV, and telephony means not TV.
            val pm = packageManager
            
            // 2. Leanback standar
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
            
            // 3. Sensitivitas hardware Touchscreen (kebanyakan STB mati fitur sentuhan layar)
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true
            
            // 4. Ponsel / Tablet murni biasanya punya hardware telephony
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return false 
            
            // Pengamanan gagal Leanback/Sensor: Cek nama merk model / brand variasi chipset STB
            val deviceData = (
                android.os.Build.MODEL + " " + 
                android.os.Build.DEVICE + " " + 
                android.os.Build.PRODUCT + " " + 
                android.os.Build.HARDWARE + " " +
                android.os.Build.MANUFACTURER
            ).lowercase()
            
            // The build fields are joined and lowercased, and each entry is a plain substring
            // match; short entries such as "tv" or "box" therefore match any model, device,
            // product, hardware or maker string that contains those letters.
            val commonStbChips = listOf(
                "tv", "box", "stb", "mbx", "amlogic", "rk3", "allwinner", 
                "hg680", "fiberhome", "zte", "akari", "firetv", "mibox", "shield"
            )
            // If no name matches, a device with an Ethernet feature still counts as TV.
            if (commonStbChips.any { deviceData.contains(it) }) return true

            // Perangkat dengan fitur Ethernet bawaan dianggap TV
            return pm.hasSystemFeature(PackageManager.FEATURE_ETHERNET)
            
        } catch (e: Exception) {
            // Jika ada kesalahan dalam Package Manager, aktifkan mode TV
            return true
        }
    }

    /**
     * Converts the screen width to dp and divides by the minimum column width. For example, 1280
     * px at density 2 is 640 dp, and 640 / 130 = 4 columns; a 320 dp screen gives 2, which is
     * raised to 3.
     */
    private fun calculateSpanCount(minColumnWidthDp: Int): Int {
        val metrics = resources.displayMetrics
        val dpWidth = (metrics.widthPixels / metrics.density).toInt()
        return (dpWidth / minColumnWidthDp).coerceAtLeast(3)
    }

    // --- Kategori & Group Transparan ---
    internal fun getCategoryDisplayTitle(category: String): String {
        // Only the SEARCH title uses the query extra; it appears in quotes after the label.
        val query = intent.getStringExtra("SEARCH_QUERY") ?: ""
        return when (category) {
            "LIVE_TV" -> "LIVE TV"
            "MOVIES" -> "MOVIES / FILM"
            "SERIES" -> "SERIAL / SERIES"
            "SEARCH" -> "PENCARIAN: \"$query\""
            else -> "DAFTAR SALURAN"
        }
    }

    /**
     * Prefers the in-memory playlist, checking MainActivity's cache before PlaylistDataHolder. If
     * either is non-empty, the whole job goes to loadPlaylistWorker on the Default dispatcher,
     * with no progress bar and no network. Only when both are empty does it fetch on IO.
     */
    private fun loadPlaylist(user: String, pass: String, category: String, isSilentUpdate: Boolean = false) {
        val cacheList = when {
            MainActivity.cachedAllChannels.isNotEmpty() -> MainActivity.cachedAllChannels
            PlaylistDataHolder.playlistItems.isNotEmpty() -> PlaylistDataHolder.playlistItems
            else -> emptyList()
        }
        if (cacheList.isNotEmpty()) {
            // Parsir list di thread background
            lifecycleScope.launch(Dispatchers.Default) {
                loadPlaylistWorker(category, cacheList, isSilentUpdate)
            }
            return
        }

        // The grid stays hidden until the fetch completes or fails.
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE

        // The fetch runs on IO with the server failover helper; every UI step afterwards is
        // switched back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Ambil data mentah dari HTTP Layer
                val rawM3U = ServerManager.fetchPlaylistWithAutoFailover(client, this@ChannelListActivity, user, pass)

                // Invalid content is reported on the main thread and the coroutine ends, leaving
                // the lists unchanged.
                if (!ServerManager.isValidM3UContent(rawM3U)) {
                    withContext(Dispatchers.Main) { invalidPlaylistOnMain(this@ChannelListActivity) }
                    return@launch
                }

                // Ekstraksi daftar mentah di latar belakang
                val allItems = PlaylistParser.parseM3U(rawM3U!!.byteInputStream())

                // Search is a case-insensitive substring match on name or group. An empty query
                // matches every item, because every string contains "".
                if (category == "SEARCH") {
                    val q = intent.getStringExtra("SEARCH_QUERY") ?: ""
                    val queryLower = q.lowercase()
                    categoryChannels = allItems.filter { item ->
                        val itemName = item.name.lowercase()
                        val itemGroup = item.groupTitle?.lowercase() ?: ""
                        itemName.contains(queryLower) || itemGroup.contains(queryLower)
                    }
                } else {
                    categoryChannels = filterChannelsByCategory(allItems, category)
                }

                // Groups keep the order of first appearance, skipping null and blank titles. Only
                // movies and series go through the group sorter.
                val rawGroups = categoryChannels.mapNotNull { it.groupTitle }.filter { it.isNotBlank() }.distinct()
                val sortedGroups = if (category == "MOVIES" || category == "SERIES") {
                    VodSeriesGroupSorter.sortVodSeriesGroups(rawGroups)
                } else {
                    rawGroups
                }
                
                val finalGroups = sortedGroups.toMutableList()
                // Search results get no favorites entry, so the search sidebar lists only real
                // groups.
                if (category != "SEARCH") {
                    finalGroups.add(0, "MY FAVORITES")
                }
                
                groupsList = finalGroups
                // The default is index 1, the first real group. For example, ["MY FAVORITES",
                // "News", "Sports"] selects "News"; a list holding only the favorites entry
                // selects it; search selects "", which shows every match.
                selectedGroup = if (category != "SEARCH") {
                    if (groupsList.size > 1) groupsList[1] else groupsList.firstOrNull() ?: ""
                } else ""

                // Kembalikan eksekusi antarmuka pengguna ke Main Thread
                withContext(Dispatchers.Main) {
                    // The main-thread completion step receives only the category; the lists and
                    // the selection were set just above.
                    loadPlaylistCompleteUpdate(category)
                }

            } catch (e: Exception) {
                // Any failure in fetching or parsing ends up in the main-thread error handler.
                e.printStackTrace()
                withContext(Dispatchers.Main) { loadErrorOnMain(this@ChannelListActivity, e) }
            }
        }
    }

    /**
     * Does nothing before the groups exist. A selection that is not in the list gives indexOf -1,
     * which is raised to 0.
     */
    fun focusActiveSelectedGroup() {
        if (groupsList.isEmpty()) return
        // Scrolling first brings the row into the layout; the posted lookup then runs after the
        // next layout pass, when its view holder can exist.
        val index = groupsList.indexOf(selectedGroup).coerceAtLeast(0)
        recyclerGroups.scrollToPosition(index)
        
        recyclerGroups.post {
            recyclerGroups.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                ?: recyclerGroups.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Does nothing when the grid is empty, so D-pad right from the sidebar stays put.
     */
    fun focusFirstChannelInGrid() {
        val adapterItemCount = channelAdapter?.itemCount ?: 0
        if (adapterItemCount == 0) return
        
        // Pindahkan kursor secara focusable ke posisi Grid posisi indeks paling pertama (0)
        recyclerView.scrollToPosition(0)
        // If position 0 is not bound yet, the first visible child takes focus instead.
        recyclerView.post {
            recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                ?: recyclerView.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Moves focus to the row below the active group, capped at the last row. For example, with 5
     * groups and row 4 active, the target stays 4. The focus listener in GroupSidebarAdapter then
     * selects that group and reloads the grid.
     */
    fun focusNextGroupBelowActive() {
        if (groupsList.isEmpty()) return
        val activeIndex = groupsList.indexOf(selectedGroup).coerceAtLeast(0)
        // Tentukan posisi tepat di bawah grup terpilih saat ini
        val targetDownIndex = (activeIndex + 1).coerceAtMost(groupsList.size - 1)
        recyclerGroups.scrollToPosition(targetDownIndex)
        
        recyclerGroups.post {
            recyclerGroups.findViewHolderForAdapterPosition(targetDownIndex)?.itemView?.requestFocus()
                ?: recyclerGroups.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Builds the grid list from `selectedGroup`. For favorites, it reuses the category rules of
     * filterChannelsByCategory, and any other category, SEARCH included, keeps every favorite. For
     * a real group, it filters `categoryChannels` by exact group title. It then updates the header
     * labels and either creates the adapter or swaps its data.
     */
    fun updateTitleAndChannelList(category: String = currentCategoryName) {
        val chList = if (selectedGroup == "MY FAVORITES") {
            UserPreferencesManager.getFavorites(this).filter {
                val group = it.groupTitle ?: ""
                val url = it.streamUrl
                val isSeries = isSeriesChannel(group, url)
                val isVod = isVodChannel(group, url)
                when (category) {
                    "MOVIES" -> isVod
                    "SERIES" -> isSeries
                    "LIVE_TV" -> !isVod && !isSeries
                    else -> true
                }
            }
        } else {
            // An empty selection shows the whole category or search list without filtering.
            if (selectedGroup.isNotEmpty()) {
                categoryChannels.filter { it.groupTitle == selectedGroup }
            } else {
                categoryChannels
            }
        }

        val categoryPrefix = when (category) {
            "MOVIES" -> "DAFTAR VOD"
            "SERIES" -> "DAFTAR SERIES"
            else -> "DAFTAR SALURAN"
        }

        // The cleaned group name is shown, or the category prefix when the selection is empty or
        // cleans to an empty string.
        txtActiveGroupName.text = selectedGroup.cleanGroupTitle().ifEmpty { categoryPrefix }
        txtActiveGroupName.isSelected = true // Activate marquee
        val contentLabel = when (category) {
            "MOVIES" -> "Judul VOD"
            "SERIES" -> "Judul Series"
            else -> "Saluran"
        }
        // The count is the number of grid items, so for favorites it includes only favorites that
        // fit this category.
        txtActiveChannelCount.text = "${chList.size} $contentLabel"

        val currentAdapter = channelAdapter
        if (currentAdapter == null) {
            // The click lambda reads `channelAdapter?.data` at click time, so after later
            // updateData calls it uses the list that is on screen rather than the one captured at
            // creation.
            channelAdapter = ChannelAdapter(chList, category) { item ->
                // Jika channel diklik: putar dengan list data adapter saat ini
                val activeList = channelAdapter?.data ?: chList
                // indexOf uses ChannelItem equality, so an item not found in the list opens
                // nothing.
                val indexInActive = activeList.indexOf(item)
                if (indexInActive != -1) {
                    openPlayerWithPlaylist(activeList, indexInActive)
                }
            }
            recyclerView.adapter = channelAdapter
        } else {
            // Perbarui data adapter yang sudah ada
            currentAdapter.updateData(chList)
        }
    }

    /**
     * Treats the given list only as a way to find the chosen item. The player receives a
     * whole-playlist list and the item's index within it, so channel up and down can move beyond
     * this group.
     */
    private fun openPlayerWithPlaylist(activeList: List<ChannelItem>, index: Int) {
        // An empty list or an out-of-range index opens nothing.
        if (activeList.isEmpty() || index < 0 || index >= activeList.size) return
        val targetItem = activeList[index]

        // Tetapkan daftar seluruh channel ke PlaylistDataHolder agar
        // saluran bisa berpindah bebas (Up/Down) lintas kategori.
        val globalChannelList = if (MainActivity.cachedAllChannels.isNotEmpty()) MainActivity.cachedAllChannels else if (PlaylistDataHolder.playlistItems.isNotEmpty()) PlaylistDataHolder.playlistItems else categoryChannels
        // Uses the same cache priority as loadPlaylist, with `categoryChannels` as the last
        // resort, and replaces whatever PlaylistDataHolder held.
        PlaylistDataHolder.playlistItems = globalChannelList

        // Cari channel tersebut di dalam globalChannelList agar index-nya tetap valid untuk zapping
        val globalIndex = globalChannelList.indexOfFirst { it.streamUrl == targetItem.streamUrl && it.name == targetItem.name }
            .takeIf { it != -1 } ?: globalChannelList.indexOfFirst { it.streamUrl == targetItem.streamUrl }
            .takeIf { it != -1 } ?: index.coerceAtMost(globalChannelList.lastIndex)

        // The index is looked up by URL and name, then by URL alone, then falls back to the local
        // index capped at the last index. For example, local index 7 with a 5-item global list and
        // no match gives 4.
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", targetItem.streamUrl)
            putExtra("CHANNEL_NAME", targetItem.name)
            putExtra("PLAYLIST_INDEX", globalIndex)
            putExtra("CATEGORY_NAME", currentCategoryName)
        }
        startActivity(intent)
    }

    // ── History / Lanjutkan Menonton ──────────────────────────────────────────

    private fun showHistoryDialog() {
        // With no history a toast replaces the dialog.
        val historyList = UserPreferencesManager.getHistory(this)

        if (historyList.isEmpty()) {
            showCustomToast(this, "Belum ada riwayat tontonan.")
            return
        }

        // The history dialog reuses the group-selection layout and adapter.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_select_group)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // If the layout has no list view, the dialog is never shown.
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerDialogGroups) ?: return
        rv.layoutManager = LinearLayoutManager(this)
        // Each row takes the group as its first value and the channel name as its second. A
        // selected index of -1 means no row is marked.
        val options = historyList.map { GroupOption(it.groupTitle ?: "", it.name) }
        // Picking a row dismisses the dialog and opens that history item through
        // openPlayerWithPlaylist, which finds its index in the whole-playlist list.
        rv.adapter = DialogGroupAdapter(options, -1) { pos ->
            dialog.dismiss()
            openPlayerWithPlaylist(historyList, pos)
        }
        dialog.show()
    }

    // ── Info Akun / Logout ────────────────────────────────────────────────────

    internal fun showAccountInfoDialog(expTimestamp: String?) {
        // Fills the account dialog with the device name, the OS and API level, an identifier
        // shaped like a MAC address and the formatted expiry, and wires the logout button.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_account_info)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val txtDeviceName = dialog.findViewById<TextView>(R.id.dialogTxtDeviceName)
        val txtMac = dialog.findViewById<TextView>(R.id.dialogTxtMacAddress)
        val txtOs = dialog.findViewById<TextView>(R.id.dialogTxtOsVersion)
        val txtExpDate = dialog.findViewById<TextView>(R.id.dialogTxtExpDate)
        val btnLogout = dialog.findViewById<Button>(R.id.dialogBtnLogout)

        // 1. Kumpulkan informasi fisik perangkat
        val deviceName = "${android.os.Build.MANUFACTURER.replaceFirstChar { 
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() 
        }} ${android.os.Build.MODEL}"
        
        // Combines the release name with the numeric SDK level in brackets.
        val osVer = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"
        
        // Pengambilan SSAID (Secure.ANDROID_ID)
        val rawId = android.provider.Settings.Secure.getString(
            contentResolver, 
            android.provider.Settings.Secure.ANDROID_ID
        ) ?: "001122334455"
        
        // Simulasi penataan alamat MAC dengan delimiter colon
        val simulatedMac = rawId.uppercase().chunked(2).joinToString(":")

        // Tampilkan informasi perangkat di layar UI
        txtDeviceName?.text = deviceName
        // The identifier text is ANDROID_ID, or a fixed fallback when that is null, uppercased and
        // cut into two-character pieces joined by colons. For example, "a1b2c3" becomes
        // "A1:B2:C3"; an odd length leaves a single character in the last piece.
        txtMac?.text = simulatedMac
        txtOs?.text = osVer

        // Hitung label masa aktif
        txtExpDate?.text = formatExpDate(expTimestamp)

        // Logout clears the whole USER_SESSION store, credentials and EXP_DATE included, so
        // onCreate of any later channel list finds no stored login.
        btnLogout?.setOnClickListener {
            dialog.dismiss()
            // 2. Hapus memori sesi & autentikasi
            getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit().clear().apply()
            showCustomToast(this, "Berhasil keluar!")
            // 3. Kembali ke Layar Login
            openLoginActivity()
        }

        dialog.show()
    }

    /**
     * Empties PlaylistDataHolder before leaving. CLEAR_TASK with NEW_TASK makes the login screen
     * the only task entry, and finishAffinity closes this activity's stack.
     */
    private fun openLoginActivity() {
        PlaylistDataHolder.playlistItems = emptyList()
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finishAffinity()
    }

    private fun formatExpDate(expTimestamp: String?): String {
        // Null, empty or the literal text "null" all mean no expiry.
        if (expTimestamp.isNullOrEmpty() || expTimestamp == "null") {
            return "Unlimited / Selamanya"
        }
        try {
            // A numeric value is treated as an epoch timestamp. Text that is not a number throws
            // here and moves on to the date patterns in the catch block.
            val ts = expTimestamp.toLong()

            // Nilai di bawah 10 miliar dianggap detik, selain itu milidetik
            val dateMillis = if (ts < 10_000_000_000L) ts * 1000L else ts
            // The threshold separates seconds from milliseconds. For example, 1700000000 is below
            // 10_000_000_000, so it is multiplied by 1000; a 13-digit value is used as it is.
            val sdf = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            return "Aktif s/d ${sdf.format(Date(dateMillis))}"
        } catch (e: Exception) {
            // Penanganan jika server mengirimkan string tanggal biasa
            val formats = listOf(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            )
            // The patterns are tried in order and the first that parses wins. A date-only value
            // fails the three patterns with a time and matches the last one.
            for (fmt in formats) {
                try {
                    val dDate = fmt.parse(expTimestamp)
                    if (dDate != null) {
                        val outputFmt = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
                        return "Aktif s/d ${outputFmt.format(dDate)}"
                    }
                } catch (ignored: Exception) {}
            }
            // Text that matches no pattern is shown as it is. A whitespace-only value passes the
            // first check and ends here as a plain "Aktif".
            return if (expTimestamp.isNotBlank()) "Aktif s/d $expTimestamp" else "Aktif"
        }
    }

    // ── Search ──────────────────────────────────────────

    /**
     * Dialog pencarian saluran kategori aktif di dalam Activity Daftar Saluran.
     */
    private fun showSearchDialog() {
        // Searches only the in-memory `categoryChannels` of this screen, with no network call; the
        // results live in a local list that the adapter shows.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_search)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // --- Kalkulasi Dimensi Dialog Layar TV ---
        val density = resources.displayMetrics.density
        // The dialog takes 90% of the screen width, capped at 480 dp, and 85% of the height,
        // capped at 360 dp. For example, 1920 px at density 2 gives min(1728, 960) = 960 px wide.
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels

        val dialogWidth = (displayWidth * 0.90f).toInt().coerceAtMost((480 * density).toInt())
        val dialogHeight = (displayHeight * 0.85f).toInt().coerceAtMost((360 * density).toInt())

        dialog.show()
        dialog.window?.setLayout(dialogWidth, dialogHeight)

        val etQuery = dialog.findViewById<EditText?>(R.id.etSearchQuery)
        val recyclerHits = dialog.findViewById<RecyclerView?>(R.id.recyclerSearchHits)
        val btnCancel = dialog.findViewById<Button?>(R.id.btnSearchCancel)

        recyclerHits?.layoutManager = LinearLayoutManager(this)

        // Scales the cancel button up slightly while it has focus, with a raised Z, so it stands
        // out under D-pad navigation.
        btnCancel?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }

        // Pastikan tombol batal menutup dialog
        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }

        // Holds the latest results for the lambdas below; performSearch replaces it on each
        // change.
        var currentFilteredList = emptyList<ChannelItem>()
        // A picked result dismisses the dialog and opens it from `categoryChannels`, matched by
        // URL or by name plus group. A miss gives -1, which is raised to 0.
        val resultAdapter = SearchResultAdapter(currentFilteredList) { item ->
            dialog.dismiss()
            // Temukan indeks item dan buka player dengan categoryChannels sebagai kumpulan channel
            val indexInAll = categoryChannels.indexOfFirst { it.streamUrl == item.streamUrl || (it.name == item.name && it.groupTitle == item.groupTitle) }
            // openPlayerWithPlaylist then finds the item again in the whole-playlist list.
            openPlayerWithPlaylist(categoryChannels, indexInAll.coerceAtLeast(0))
        }
        recyclerHits?.adapter = resultAdapter

        // The query is trimmed and lowercased. An empty query clears the results instead of
        // listing every channel.
        fun performSearch(query: String) {
            val q = query.trim().lowercase()
            if (q.isEmpty()) {
                currentFilteredList = emptyList()
                resultAdapter.updateData(emptyList())
                return
            }

            // Filter saluran kategori aktif di memory sesi ini
            val results = categoryChannels.filter {
                // An item matches when the query occurs in its name or its group.
                it.name.lowercase().contains(q) || (it.groupTitle?.lowercase()?.contains(q) == true)
            }.sortedWith(compareByDescending<ChannelItem> {
                // Results are ranked as exact name 3, name prefix 2, name contains 1, group only
                // 0, with ties ordered by group. For example, the query "news" ranks "NEWS", then
                // "News 24", then "World News", then a channel named "Sports" in the "News" group.
                when {
                    it.name.equals(q, ignoreCase = true) -> 3
                    it.name.lowercase().startsWith(q) -> 2
                    it.name.lowercase().contains(q) -> 1
                    else -> 0
                }
            }.thenBy { it.groupTitle ?: "" })
            // The adapter gets the same list object that is kept in `currentFilteredList`.
            currentFilteredList = results
            resultAdapter.updateData(currentFilteredList)
        }

        // Reaksi input ketikan dpad
        etQuery?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs a new search after every edit, with no debounce.
            override fun afterTextChanged(s: android.text.Editable?) {
                performSearch(s.toString())
            }
        })

        // Jalankan pencarian awal dengan teks saat ini
        performSearch(etQuery?.text?.toString() ?: "")
        // The initial search call above fills the list from any text already in the field.
        dialog.show()
    }

    /**
     * Adapter ringkas untuk hasil pencarian lokal
     */
    private class SearchResultAdapter(
        private var channels: List<ChannelItem>,
        private val onItemClick: (ChannelItem) -> Unit
    ) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

        /**
         * Replaces the list wholesale and redraws every row.
         */
        fun updateData(newChannels: List<ChannelItem>) {
            channels = newChannels
            notifyDataSetChanged()
        }

        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val imgLogo: ImageView = v.findViewById(R.id.imgSearchLogo)
            val txtName: TextView = v.findViewById(R.id.txtSearchName)
            val txtGroup: TextView = v.findViewById(R.id.txtSearchGroup)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            return ViewHolder(v)
        }

        /**
         * A missing group shows as "General", and the TV icon stands in for a missing or failed
         * logo.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = channels[position]
            holder.txtName.text = item.name
            holder.txtName.isSelected = true // Aktifkan teks berjalan (marquee)
            holder.txtGroup.text = item.groupTitle ?: "General"
            holder.txtGroup.isSelected = true // Aktifkan teks berjalan (marquee)

            if (!item.logoUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(item.logoUrl)
                    .fitCenter()
                    .placeholder(R.drawable.ic_tv)
                    .error(R.drawable.ic_tv)
                    .into(holder.imgLogo)
            } else {
                holder.imgLogo.setImageResource(R.drawable.ic_tv)
            }

            // Each bind sets a fresh listener, so a recycled row always reports its current item.
            holder.itemView.setOnClickListener { onItemClick(item) }

            // Efek skala saat fokus
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.03f).scaleY(1.03f).setDuration(150).start()
                    v.translationZ = 8f
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.translationZ = 0f
                }
            }
        }

        override fun getItemCount() = channels.size
    }


    /**
     * Deteksi Serial TV ketat; grup WARKOP selalu ditolak.
     */
    private fun isSeriesChannel(group: String, url: String): Boolean {
        // Rejects any WARKOP group before looking at the series rules, so such a group cannot
        // count as series even when it contains a series keyword. For example, "ANIME WARKOP"
        // returns false.
        val gUpper = group.uppercase()
        val uLower = url.lowercase()
        
        // Eliminasi paksa grup warkop sebelum dicek series-nya
        if (gUpper.contains("WARKOP")) return false
        
        // A "/series/" URL segment alone is enough; otherwise the uppercased group must contain
        // one of these keywords.
        return uLower.contains("/series/")
                || gUpper.contains("SERIES")
                || gUpper.contains("SERIAL")
                || gUpper.contains("SITCOM")
                || gUpper.contains("SINETRON")
                || gUpper.contains("ANIME")
                || gUpper.contains("DRAMA KOREA")
                || gUpper.contains("DRAMA CHINA")
                || gUpper.contains("K-DRAMA")
                || gUpper.contains("C-DRAMA")
                || gUpper.contains("DRAKOR")
                || gUpper.contains("TURKI")
    }

    /**
     * Deteksi Movie/Film VOD:
     * Bukan serial, dan URL harus memiliki ekstensi file video atau slug /movie/ atau /vod/.
     * Tanpa slug, nama grup harus bernuansa film atau URL berakhiran ekstensi video.
     */
    private fun isVodChannel(group: String, url: String): Boolean {
        // Series take precedence, so no item is ever both series and VOD.
        if (isSeriesChannel(group, url)) return false
        val uLower = url.lowercase()
        val gUpper = group.uppercase()

        // ".mov" counts here, but it is not among the endings accepted at the end of this method.
        val hasFileExt = uLower.contains(".mp4") || uLower.contains(".mkv") || uLower.contains(".avi") || uLower.contains(".mov")
        val hasMovieSlug = uLower.contains("/movie/") || uLower.contains("/vod/")

        // With neither a file extension nor a movie slug in the URL, the item is treated as not
        // VOD.
        if (!hasFileExt && !hasMovieSlug) {
            return false
        }

        // A "/movie/" or "/vod/" URL segment is enough, whatever the group.
        if (hasMovieSlug) {
            return true
        }

        // URL berekstensi file: cek apakah nama grup bernuansa Film/Movies
        val isMovieGroup = gUpper.contains("WARKOP") || gUpper.contains("MOVIE") || gUpper.contains("FILM") ||
                           gUpper.contains("VOD") || gUpper.contains("BIOSKOP") ||
                           gUpper.contains("CINEMA") || gUpper.contains("BOX OFFICE") ||
                           gUpper.contains("HOLLYWOOD") || gUpper.contains("NETFLIX")

        // WARKOP groups, which the series check rejects, count as movie groups here.
        if (isMovieGroup) {
            return true
        }

        // Toleransi ekstra: URL berakhiran ekstensi video
        if (uLower.endsWith(".mp4") || uLower.endsWith(".mkv") || uLower.endsWith(".avi")) {
            // Only an ending counts in this last check. For example, "…/a.mp4?token=1" in a
            // "Sports" group contains ".mp4" but does not end with it, so it returns false and the
            // item counts as live TV.
            return true
        }

        return false
    }

    /**
     * Filter ketat sesuai kategori Dashboard.
     * - MOVIES  : hanya tampilkan isVodChannel = true  (bukan serial)
     * - SERIES  : hanya tampilkan isSeriesChannel = true (bukan movie)
     * - LIVE_TV : tampilkan semua yang bukan movie DAN bukan serial
     */
    fun filterChannelsByCategory(
        channels: List<ChannelItem>,
        category: String
    ): List<ChannelItem> {
        // Both flags are computed for every item. Live TV is whatever is neither series nor VOD,
        // and an unknown category keeps every item.
        return channels.filter {
            val group = it.groupTitle ?: ""
            val url = it.streamUrl
            val isSeries = isSeriesChannel(group, url)
            val isVod = isVodChannel(group, url)
            when (category) {
                "MOVIES" -> isVod
                "SERIES" -> isSeries
                "LIVE_TV" -> !isVod && !isSeries
                else -> true
            }
        }
    }

    // ── Adapters ──────────────────────────────────────────────────────────────

    internal class GroupSidebarAdapter(
        private var groups: List<String>,
        private var selectedGroup: String,
        private val onGroupSelected: (String) -> Unit
    ) : RecyclerView.Adapter<GroupSidebarAdapter.ViewHolder>() {

        /**
         * Stable IDs come from the group name hash, so a rebuilt list with the same names keeps
         * its row identities.
         */
        init {
            setHasStableIds(true)
        }

        /**
         * Positions outside the list fall back to the position itself.
         */
        override fun getItemId(position: Int): Long {
            return if (position in groups.indices) {
                groups[position].hashCode().toLong()
            } else {
                position.toLong()
            }
        }

        /**
         * The adapter keeps its own copy of the selection, used by the focus listener to skip
         * reselecting a group.
         */
        fun updateData(newGroups: List<String>, newSelectedGroup: String) {
            groups = newGroups
            selectedGroup = newSelectedGroup
            notifyDataSetChanged()
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textName: TextView = itemView.findViewById(R.id.textSidebarGroupName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_group_sidebar, parent, false)
            return ViewHolder(v)
        }

        /**
         * Each bind sets the title, the chip background, upward navigation for the first row,
         * D-pad right into the grid, and listeners that report a selection on focus or click.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val groupName = groups[position]
            // Null when the context is not this activity; D-pad right then falls through to
            // default navigation.
            val activity = holder.itemView.context as? ChannelListActivity

            // Bersihkan judul grup
            val displayTitle = if (groupName == "MY FAVORITES") "MY FAVORITES" else groupName.cleanGroupTitle()
            
            // MY FAVORITES is shown as it is, without the title cleaning applied to real groups.
            holder.textName.text = displayTitle
            holder.textName.isSelected = true // Activate marquee
            // Every row gets the same chip background on each bind; focus is shown only through
            // translationZ.
            holder.itemView.setBackgroundResource(R.drawable.bg_group_chip)

            // Atur navigasi lompat kontrol secara eksplisit:
            // Dpad_up pada group index 0 melompat ke Top Icon Button History
            if (position == 0) {
                // Up from the first row goes to the history button in the top bar.
                holder.itemView.nextFocusUpId = R.id.btnProHistory
            } else {
                // -1 clears a target set when this recycled holder was previously bound at row 0.
                holder.itemView.nextFocusUpId = -1
            }

            // Dpad_Right memindahkan focus ke Grid Channel Pertama (Index 0)
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && activity != null) {
                    // Moves to the first grid item instead of the grid item nearest to this row.
                    activity.focusFirstChannelInGrid()
                    true
                } else false
            }

            // Atur efek highlight fokus dan pemicu navigasi segera
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // Focus alone selects a group, so moving the D-pad over the sidebar reloads
                    // the grid at each row. The adapter's own copy of the selection stops a
                    // refocus of the same group from reloading.
                    view.translationZ = 6f
                    // Saat fokus berpindah ke grup ini, segera beri tahu Activity utama untuk mengganti daftar channel
                    if (selectedGroup != groupName) {
                        // Only the adapter's copy is updated here; the callback is how the
                        // activity's own selection learns of it.
                        selectedGroup = groupName
                        onGroupSelected(groupName)
                    }
                } else {
                    view.translationZ = 0f
                }
            }

            // A click always fires the callback, even for the group that is already selected.
            holder.itemView.setOnClickListener {
                selectedGroup = groupName
                onGroupSelected(groupName)
            }
        }

        override fun getItemCount(): Int = groups.size
    }

    /**
     * `data` is public so the activity can read the current list at click time and when restoring
     * focus.
     */
    private class ChannelAdapter(
        var data: List<ChannelItem>,
        private val category: String,
        private val onItemClick: (ChannelItem) -> Unit
    ) : RecyclerView.Adapter<ChannelAdapter.ChannelHolder>() {

        /**
         * Stable IDs come from the stream URL hash, so a refresh that keeps the same URLs keeps
         * item identities.
         */
        init {
            setHasStableIds(true)
        }

        /**
         * Positions outside the list fall back to the position itself.
         */
        override fun getItemId(position: Int): Long {
            return if (position in data.indices) {
                data[position].streamUrl.hashCode().toLong()
            } else {
                position.toLong()
            }
        }

        fun updateData(newData: List<ChannelItem>) {
            data = newData
            notifyDataSetChanged()
        }

        class ChannelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textName: TextView = itemView.findViewById(R.id.textChannelName)
            val imgLogo: ImageView = itemView.findViewById(R.id.imgChannelLogo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_grid, parent, false)
            return ChannelHolder(v)
        }

        override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
            val item = data[position]
            
            // Teks grid biasa sederhana dan bersih
            holder.textName.text = item.name
            holder.textName.isSelected = true // Aktifkan teks berjalan (marquee)

            // The fallback icon follows the category; SEARCH and unknown keys use the TV icon.
            val fallbackIcon = when (category) {
                "MOVIES" -> R.drawable.ic_movie
                "SERIES" -> R.drawable.ic_series
                else -> R.drawable.ic_tv
            }

            // Logo loading is skipped while the activity is finishing or destroyed; if Glide
            // throws, the fallback icon is set instead.
            if (!item.logoUrl.isNullOrEmpty()) {
                try {
                    // Pastikan Glide tidak dipanggil di objek Activity yang sudah ditutup
                    val activity = holder.itemView.context as? Activity
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        Glide.with(holder.itemView.context)
                            .load(item.logoUrl)
                            .fitCenter()
                            .placeholder(fallbackIcon)
                            .error(fallbackIcon)
                            .into(holder.imgLogo)
                    }
                } catch (e: Exception) {
                    // Fallback internal Glide
                    holder.imgLogo.setImageResource(fallbackIcon)
                }
            } else {
                holder.imgLogo.setImageResource(fallbackIcon)
            }

            // NAVIGASI GRID:
            // Periksa jumlah span/kolom layout Grid saat ini
            val context = holder.itemView.context
            val activity = context as? ChannelListActivity
            // Repeats the column count formula from onCreate; any other context assumes 3.
            val spanCount = if (activity != null) {
                if (activity.isTvDevice()) 5 else activity.calculateSpanCount(130)
            } else 3
            
            val totalItems = data.size
            // For example, with 5 columns and 12 items, the last row is 11 / 5 = 2. Position 3 is
            // in row 0, so up is locked; position 10 is in row 2, so down is locked.
            val currentRow = position / spanCount
            val lastRow = if (totalItems > 0) (totalItems - 1) / spanCount else 0

            // Mengunci arah navigasi Up/Down di baris pertama dan terakhir
            if (currentRow == 0) {
                // Pointing the next-focus ID at the item's own ID holds focus in place instead of
                // leaving the grid.
                holder.itemView.nextFocusUpId = holder.itemView.id // Kunci Atas
            } else {
                // -1 clears a lock left over from an earlier bind of this recycled holder.
                holder.itemView.nextFocusUpId = -1 // Longgarkan Atas
            }

            if (currentRow == lastRow) {
                holder.itemView.nextFocusDownId = holder.itemView.id // Kunci Bawah
            } else {
                holder.itemView.nextFocusDownId = -1 // Longgarkan Bawah
            }

            // Event key listener precision overrides for horizontal bounds
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only D-pad left at a left-edge column is consumed; every other key returns
                    // false for default handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // For example, with 5 columns, positions 0, 5 and 10 are left-edge items.
                        val isLeftEdge = position % spanCount == 0
                        if (isLeftEdge && activity != null) {
                            // Sinkronkan lompat kontrol berdasarkan preferensi pengguna di Setelan Lanjutan
                            if (UserPreferencesManager.getGroupFocusMode(activity) == UserPreferencesManager.FOCUS_MODE_ORIGIN) {
                                // The stored focus mode decides the target: either the active
                                // group itself or the row below it, which selects that next group.
                                activity.focusActiveSelectedGroup()
                            } else {
                                activity.focusNextGroupBelowActive()
                            }
                            return@setOnKeyListener true
                        }
                    }
                }
                false
            }

            // Spot focus active interactive tracking style
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(150).start()
                    view.translationZ = 12f
                } else {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    view.translationZ = 0f
                }
            }

            // History is recorded before the click callback opens the player.
            holder.itemView.setOnClickListener { 
                UserPreferencesManager.addHistory(holder.itemView.context, item)
                onItemClick(item) 
            }
            // Returning true consumes the long press, so the click and its history entry do not
            // also fire.
            holder.itemView.setOnLongClickListener { view ->
                val isAdded = UserPreferencesManager.toggleFavorite(view.context, item)
                // toggleFavorite reports whether the item is now a favorite, which picks the added
                // or removed message.
                if (isAdded) {
                    showCustomToast(view.context, "❤️ '${item.name}' ditambahkan ke Favorit!")
                } else {
                    showCustomToast(view.context, "💔 '${item.name}' dihapus dari Favorit!")
                }
                
                // Refresh tampilan jika berada di tab MY FAVORITES
                if (activity != null && activity.selectedGroup == "MY FAVORITES") {
                    // Rebuilds the favorites grid at once, so an item that was just removed
                    // disappears.
                    activity.updateTitleAndChannelList(activity.currentCategoryName)
                }
                true
            }
        }

        override fun getItemCount(): Int = data.size
    }

    /**
     * Listeners sit on the label rather than the row, so focus and clicks go to the label.
     */
    private class DialogGroupAdapter(
        private val options: List<GroupOption>,
        private val selectedIndex: Int,
        private val onSelect: (Int) -> Unit
    ) : RecyclerView.Adapter<DialogGroupAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textLabel: TextView = view.findViewById(R.id.textGroupOptionLabel)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_group, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val option = options[position]
            holder.textLabel.text = option.label
            // isSelected marks only the preselected row; history passes -1, so no row is marked
            // there.
            holder.textLabel.isSelected = position == selectedIndex

            holder.textLabel.setOnClickListener { onSelect(position) }
            holder.textLabel.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.04f).scaleY(1.04f).setDuration(150).start()
                    v.translationZ = 8f
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    v.translationZ = 0f
                }
            }
        }

        override fun getItemCount(): Int = options.size
    }

    // ─────────────────────────────────────────────────────────────────────────
    // AUTO UPDATE PLAYLIST — diaktifkan berkala via Handler
    // ─────────────────────────────────────────────────────────────────────────

    private fun startAutoUpdateTimer() {
        // Removing first keeps at most one pending run. The first refresh comes after the full
        // interval, not immediately on resume.
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable)
        autoUpdateHandler.postDelayed(autoUpdateRunnable, AUTO_UPDATE_INTERVAL_MS)
    }

    private fun stopAutoUpdateTimer() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable)
    }

    /**
     * Update daftar saluran secara diam-diam (silent):
     * fetch playlist baru, rebuild group, refresh grid — tanpa progressBar.
     */
    private fun performSilentPlaylistUpdate() {
        // Without credentials nothing is fetched. The runnable still reschedules itself, so it
        // checks again at the next interval.
        if (username.isEmpty() || password.isEmpty()) return

        // No progress bar is shown, and invalid or empty results return early, leaving the current
        // lists and caches as they are.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rawM3U = ServerManager.fetchPlaylistWithAutoFailover(
                    client, this@ChannelListActivity, username, password
                )

                // The runnable has already reposted itself, so a failed or invalid fetch is simply
                // tried again later.
                if (!ServerManager.isValidM3UContent(rawM3U)) return@launch

                val allItems = PlaylistParser.parseM3U(rawM3U!!.byteInputStream())
                // An empty parse is ignored rather than clearing the caches.
                if (allItems.isEmpty()) return@launch

                // Update global cache MainActivity
                MainActivity.cachedAllChannels = allItems

                // ── Bagi ulang ke 3 cache kategori ──
                val liveList   = mutableListOf<ChannelItem>()
                val vodList    = mutableListOf<ChannelItem>()
                val seriesList = mutableListOf<ChannelItem>()

                // Each item goes to exactly one cache, with series checked before VOD; live TV
                // gets everything else, matching filterChannelsByCategory.
                for (item in allItems) {
                    val grp = item.groupTitle ?: ""
                    val url = item.streamUrl
                    when {
                        isSeriesChannel(grp, url) -> seriesList.add(item)
                        isVodChannel(grp, url)    -> vodList.add(item)
                        else                      -> liveList.add(item)
                    }
                }

                // These three category caches are replaced together with the full cache above, all
                // built from the same parse.
                MainActivity.cachedLiveChannels   = liveList
                MainActivity.cachedVodChannels    = vodList
                MainActivity.cachedSeriesChannels = seriesList

                // Search rebuilds its matches for the query, with no favorites group, as the load did.
                if (currentCategoryName == "SEARCH") {
                    loadPlaylistWorker(currentCategoryName, allItems, true)
                    return@launch
                }

                // Everything that changes the UI state below runs on the main thread.
                withContext(Dispatchers.Main) {
                    // Skips the UI work if the activity started finishing while the fetch was
                    // running.
                    if (isFinishing || isDestroyed) return@withContext

                    // Update list sesi untuk kategori aktif
                    categoryChannels = filterChannelsByCategory(MainActivity.cachedAllChannels, currentCategoryName)
                    // Rebuilds the groups the same way loadPlaylist does for a non-search
                    // category, with the favorites entry always at index 0.
                    val rawGroups = categoryChannels.mapNotNull { it.groupTitle }.filter { it.isNotBlank() }.distinct()
                    val sortedGroups = if (currentCategoryName == "MOVIES" || currentCategoryName == "SERIES") {
                        VodSeriesGroupSorter.sortVodSeriesGroups(rawGroups)
                    } else {
                        rawGroups
                    }
                    groupsList = sortedGroups.toMutableList().apply { add(0, "MY FAVORITES") }

                    // Pertahankan group aktif jika masih ada di list baru
                    if (!groupsList.contains(selectedGroup)) {
                        // A selection that still exists is kept. Otherwise index 1 is chosen: for
                        // example, if "Sports" disappears and the new list is ["MY FAVORITES",
                        // "Kids"], "Kids" is selected.
                        selectedGroup = groupsList.getOrElse(1) { groupsList.firstOrNull() ?: "" }
                    }

                    // The sidebar gets the new list and the selection together, so its own copy
                    // matches the activity's.
                    groupSidebarAdapter?.updateData(groupsList, selectedGroup)
                    // Swaps the grid data in place through the existing adapter, so the grid keeps
                    // its adapter across refreshes.
                    updateTitleAndChannelList(currentCategoryName)
                }
            } catch (e: Exception) {
                // Silent update gagal — tidak perlu gangguan visual ke user
            }
        }
    }
}
