/*
 * Runs the signed-in home screen. It reads the saved session from the USER_SESSION preferences and
 * sends the user to LoginActivity when the username or password is missing. Otherwise it builds
 * category tiles, a top-rated poster row, switchable side sections and a search dialog. The
 * playlist is fetched through ServerManager on an IO coroutine, parsed by PlaylistParser and split
 * into live, movie and series lists held in companion-object caches, which the counts, search and
 * resume logic all read. Three main-thread Handler loops (a one-second clock, a ten-second silent
 * playlist refresh and a wallpaper rotation) are started from onCreate, onResume and the load
 * path, and all three are removed in onPause. Channels picked here open PlayerActivity, with the
 * list to page through stored in PlaylistDataHolder and the start position passed as an extra.
 */
package com.syralia.tv

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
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
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Everything here runs on the main thread except the two playlist coroutines, which switch to
 * Dispatchers.Main before touching any view.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var txtHeaderUsername: TextView
    private lateinit var txtClock: TextView
    /**
     * The count labels and poster list are lateinit and are assigned only after onCreate passes
     * the session check. When that check fails, onCreate returns before setContentView, which is
     * why onResume tests isInitialized before writing the counts.
     */
    internal lateinit var txtLiveCount: TextView
    internal lateinit var txtMoviesCount: TextView
    internal lateinit var txtSeriesCount: TextView
    internal lateinit var recyclerTopRated: RecyclerView
    /**
     * A single client instance is reused by the first playlist load and by every silent refresh.
     */
    private val client = OkHttpClient()
    /**
     * Becomes true on the first window focus, so the Live TV tile is focused from
     * onWindowFocusChanged only once per activity instance.
     */
    private var isInitiallyFocused = false
    /**
     * Kept as a field, not a local, because onBackPressed checks its visibility to tell whether
     * the dashboard or a side section is showing.
     */
    private var mainDashboardContainer: View? = null

    /**
     * These caches live in the companion object, so they outlive this activity instance and can be
     * read by other code without another fetch. Each successful load or refresh replaces a whole
     * list from an IO coroutine. They stay empty until the first valid playlist arrives.
     */
    companion object {
        var cachedAllChannels: List<ChannelItem> = emptyList()
        var cachedLiveChannels: List<ChannelItem> = emptyList()
        var cachedVodChannels: List<ChannelItem> = emptyList()
        var cachedSeriesChannels: List<ChannelItem> = emptyList()
    }

    /**
     * Main-looper handler, so the runnable below may touch views directly.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Ticks once a second. The repost sits outside the try, so a failed update still schedules the
     * next tick. The loop starts in onResume and is removed in onPause, so it runs only while the
     * screen is in the foreground. The time uses 24-hour HH:mm:ss; the date uses full weekday and
     * month names in the Indonesian locale.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            try {
                val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val dateFormat = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
                val date = Date()
                
                // Update header clock, fallback ke txtClock jika header clock tidak ada
                val headerClock = findViewById<TextView>(R.id.txtHeaderClock) ?: txtClock
                // The date label is optional in the layout; when it is missing, the safe call
                // writes only the time.
                val headerDate = findViewById<TextView>(R.id.txtHeaderDate)
                headerClock.text = timeFormat.format(date)
                headerDate?.text = dateFormat.format(date)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Jalankan pengecekan dan refresh setiap 1 detik (1000ms)
            clockHandler.postDelayed(this, 1000)
        }
    }

    // Interval Auto-Update playlist (diatur persis 10 detik / 10.000 milidetik)
    private val AUTO_UPDATE_INTERVAL_MS = 10000L
    /**
     * A separate main-looper handler lets the refresh loop be cancelled without touching the clock
     * or wallpaper callbacks.
     */
    private val autoUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Once the activity is finishing or destroyed, the runnable neither refreshes nor reposts, so
     * the loop ends by itself. The refresh launches a coroutine and returns at once, so the next
     * tick is scheduled ten seconds after the fetch starts, not after it finishes.
     */
    private val autoUpdateRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                performSilentPlaylistUpdate()
                // Ulangi panggilan pembaruan playlist otomatis ini setiap 10 detik
                autoUpdateHandler.postDelayed(this, AUTO_UPDATE_INTERVAL_MS)
            }
        }
    }

    /**
     * Order matters. The session is checked before any layout is inflated, views are bound before
     * anything writes to them, and applyUiMode sets backgrounds before the expiry check and the
     * playlist load. The Live TV tile is then focused last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide system UI (Full Screen immersive mode) instantly at start
        hideSystemUI(this)

        // All three values come from the same private preferences file that the logout paths
        // clear. expDate may be null; the expiry check and formatter treat that as no limit.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val username = sharedPref.getString("USERNAME", null)
        val password = sharedPref.getString("PASSWORD", null)
        val expDate = sharedPref.getString("EXP_DATE", null)

        // A null or empty username or password counts as logged out.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            // User is NOT logged in, redirect to Login Screen
            openLoginActivity()
            // The early return skips setContentView, so none of the lateinit views are set.
            // openLoginActivity also finishes this task.
            return
        }

        // Inflate the Main layout (Dashboard)
        setContentView(R.layout.activity_main)

        // Ensure immersive mode is active
        hideSystemUI(this)

        txtHeaderUsername = findViewById(R.id.txtHeaderUsername)
        txtClock = findViewById(R.id.txtClock)
        txtLiveCount = findViewById(R.id.txtLiveCount)
        txtMoviesCount = findViewById(R.id.txtMoviesCount)
        txtSeriesCount = findViewById(R.id.txtSeriesCount)
        recyclerTopRated = findViewById(R.id.recyclerTopRated)

        txtHeaderUsername.text = username
        // Seven columns, one row for the at most seven posters chosen in
        // loadPlaylistDataAndCounts.
        recyclerTopRated.layoutManager = GridLayoutManager(this, 7)
        // Nested scrolling is turned off so the grid does not run its own nested scroll.
        recyclerTopRated.isNestedScrollingEnabled = false

        // Optimasi Ukuran Kartu Menu Utama, Header, dan Navigation SIDEBAR khusus HP / Layar Kecil
        if (!isTvDevice()) {
            // Runs only when isTvDevice returns false, so the TV layout keeps its sizes from XML.
            adjustHpDimensions()
        }

        setupCategoryTileClicks()

        // Tambahkan focus animations & elevation untuk Header & Sidebar Buttons (D-Pad Support)
        fun setupHeaderNavFocus(viewId: Int) {
            // One variable per call, so each button remembers its own background.
            var restingBackground: Drawable? = null
            findViewById<View>(viewId)?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // The background is captured at focus time, not when the listener is attached.
                    // applyUiMode runs later in onCreate and again after saving settings, so the
                    // theme it sets is what comes back when focus leaves.
                    restingBackground = v.background
                    v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(150).start()
                    v.translationZ = 12f
                    // The chip background marks the focused button in both UI modes.
                    v.setBackgroundResource(R.drawable.bg_group_chip)
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.translationZ = 0f
                    v.background = restingBackground // Inactive state, as applyUiMode left it
                }
            }
        }
        // Buttons missing from the layout are skipped by the safe call inside setupHeaderNavFocus.
        setupHeaderNavFocus(R.id.btnSearch)
        setupHeaderNavFocus(R.id.btnNavHome)
        setupHeaderNavFocus(R.id.btnNavFavorites)
        setupHeaderNavFocus(R.id.btnNavStar)
        setupHeaderNavFocus(R.id.btnNavSettings)
        setupHeaderNavFocus(R.id.btnNavAccount)

        mainDashboardContainer = findViewById(R.id.mainDashboardContainer)
        val mainAccountContainer = findViewById<View>(R.id.mainAccountContainer)
        val mainFavoritesContainer = findViewById<View>(R.id.mainFavoritesContainer)
        val mainHistoryContainer = findViewById<View>(R.id.mainHistoryContainer)
        val mainSettingsContainer = findViewById<View>(R.id.mainSettingsContainer)

        // Makes exactly the passed container visible and hides the other four. Containers absent
        // from the layout are null and are skipped.
        fun showSection(sectionToShow: View) {
            mainDashboardContainer?.visibility = if (sectionToShow == mainDashboardContainer) View.VISIBLE else View.GONE
            mainAccountContainer?.visibility = if (sectionToShow == mainAccountContainer) View.VISIBLE else View.GONE
            mainFavoritesContainer?.visibility = if (sectionToShow == mainFavoritesContainer) View.VISIBLE else View.GONE
            mainHistoryContainer?.visibility = if (sectionToShow == mainHistoryContainer) View.VISIBLE else View.GONE
            mainSettingsContainer?.visibility = if (sectionToShow == mainSettingsContainer) View.VISIBLE else View.GONE
        }

        // Sidebar / Header Icon Navigation Listeners
        findViewById<View>(R.id.btnSearch)?.setOnClickListener {
            showSearchDialog()
        }

        // The field is nullable, so the dashboard is shown only when it exists.
        findViewById<View>(R.id.btnNavHome)?.setOnClickListener {
            mainDashboardContainer?.let { showSection(it) }
        }

        findViewById<View>(R.id.btnNavAccount)?.setOnClickListener {
            // Account details are rebuilt on each open, so they re-read the stored credentials and
            // expiry.
            showSection(mainAccountContainer)
            setupSidebarAccountDetails(expDate)
        }

        findViewById<View>(R.id.btnAccountInfo)?.setOnClickListener {
            // Uses the expiry value read in onCreate, not a fresh read of the preferences.
            showAccountInfoDialog(expDate)
        }

        findViewById<View>(R.id.btnNavFavorites)?.setOnClickListener {
            showSection(mainFavoritesContainer)
            // The list is reloaded on every open, so favourites toggled by long-press elsewhere
            // show up.
            loadFavoritesList()
        }

        findViewById<View>(R.id.btnNavStar)?.setOnClickListener {
            showSection(mainHistoryContainer)
            // History is reloaded on every open in the same way as favourites.
            loadHistoryList()
        }

        val btnNavYouTube = findViewById<View>(R.id.btnNavYouTube)
        // The YouTube button is shown, given a focus effect and wired only on devices that
        // isTvDevice classes as TV. Elsewhere it is hidden and left without listeners.
        if (isTvDevice()) {
            btnNavYouTube?.visibility = View.VISIBLE
            setupHeaderNavFocus(R.id.btnNavYouTube)
            btnNavYouTube?.setOnClickListener {
                startActivity(Intent(this, YouTubeActivity::class.java))
            }
        } else {
            btnNavYouTube?.visibility = View.GONE
        }

        findViewById<View>(R.id.btnNavSettings)?.setOnClickListener {
            showSection(mainSettingsContainer)
            // The panel's radio state is rebuilt from saved preferences on each open, so unsaved
            // choices from an earlier visit are dropped.
            setupSettingsPanel()
        }

        // Apply UI Mode (Standard or 3D Glass)
        applyUiMode()

        // 1. Check Account Expiration First
        checkAccountExpiration(expDate)

        // 2. Download and Parse Playlist Silently to show counts on Dashboard
        loadPlaylistDataAndCounts(username, password)
        
        // 3. Fokuskan default ke kartu pertama (LIVE TV) saat masuk
        focusLiveTvTile()
    }

    /**
     * The 100 ms delay gives the tile time to be laid out before it asks for focus. Called from
     * onCreate, onResume and the first window focus. A missing tile is skipped.
     */
    private fun focusLiveTvTile() {
        findViewById<View>(R.id.btnLiveTv)?.let { liveTile ->
            liveTile.postDelayed({
                liveTile.requestFocus()
            }, 100)
        }
    }

    /**
     * Restarts what onPause stopped and re-checks the session, because the preferences may have
     * been cleared while the screen was away.
     */
    override fun onResume() {
        super.onResume()
        // Immersive mode is applied again on every return to the foreground.
        hideSystemUI(this)
        // Mulai timer clock saat App aktif
        clockHandler.post(clockRunnable)
        
        // Pastikan sesi login masih ada
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The credentials are read again here rather than reused from onCreate.
        val username = sharedPref.getString("USERNAME", null)
        val password = sharedPref.getString("PASSWORD", null)
        
        // Same logged-out rule as onCreate. The return keeps the timers from starting on the way
        // to the login screen.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            openLoginActivity()
            return
        }
        
        // Update header name label and ensure focus remains default on LIVE TV
        txtHeaderUsername.text = username
        // Each resume puts D-pad focus back on the Live TV tile.
        focusLiveTvTile()

        // Jika total playlist sudah pernah di-fetch, langsung update angka kategori
        if (cachedLiveChannels.isNotEmpty() || cachedVodChannels.isNotEmpty() || cachedSeriesChannels.isNotEmpty()) {
            // Counts come from the caches without a new fetch. For example, 120 live items show
            // "120 SALURAN". The isInitialized guards cover the case where onCreate returned
            // before binding views.
            if (this::txtLiveCount.isInitialized) {
                txtLiveCount.text = "${cachedLiveChannels.size} SALURAN"
            }
            if (this::txtMoviesCount.isInitialized) {
                txtMoviesCount.text = "${cachedVodChannels.size} JUDUL"
            }
            if (this::txtSeriesCount.isInitialized) {
                txtSeriesCount.text = "${cachedSeriesChannels.size} SERIAL"
            }
        }

        // Mulai ulang timer auto-update playlist setiap 10 detik
        startAutoUpdateTimer()
        // The rotation stopped in onPause starts again; one still running is left as it is.
        if (wallpaperRunnable == null) startWallpaperTimerIfApplicable()
    }

    /**
     * All three timers are removed here. onResume restarts the clock, auto-update and wallpaper
     * rotation.
     */
    override fun onPause() {
        // The super call comes first, then all three loops are cancelled.
        super.onPause()
        // Hentikan clock timer agar hemat baterai saat di background/sleep
        clockHandler.removeCallbacks(clockRunnable)
        // Stop wallpaper timer when leaving the screen
        stopWallpaperTimer()
        // Stop auto-update timer
        stopAutoUpdateTimer()
    }

    /**
     * Regaining window focus, for example after a dialog or system overlay closes, re-applies
     * immersive mode.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI(this)
            // The first focus after creation also focuses the Live TV tile. Later focus changes
            // leave focus where the user put it.
            if (!isInitiallyFocused) {
                isInitiallyFocused = true
                focusLiveTvTile()
            }
        }
    }

    // Deteksi Perangkat TV Box (Fullscreen/Leanback) atau HP/Tablet/Dual-SIM (Windowed/Panel)
    private fun isTvDevice(): Boolean {
        // Checks run in a fixed order and the first decisive one wins. An API level of 23 or
        // lower, a television UI mode, the leanback feature or no touchscreen means TV. Telephony
        // means not TV. Then comes a substring match on build fields, and finally the ethernet
        // feature. For example, a touchscreen phone with telephony on API 30 returns false before
        // the substring test runs.
        try {
            // Any device on Android 6.0 or lower is treated as TV without further checks.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return true

            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true
            }
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return true
            }
            // This is the only check that returns false early. It comes before the name match, so
            // a telephony device whose model contains "box" is still not TV.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                return false
            }
            // The five build fields are joined with spaces and lowercased with Locale.ROOT. Each
            // keyword below can match anywhere in that string, including inside a longer word.
            val signature = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT + " " + Build.HARDWARE + " " + Build.MANUFACTURER).lowercase(Locale.ROOT)
            if (signature.contains("tv") ||
                signature.contains("box") ||
                signature.contains("stb") ||
                signature.contains("mbx") ||
                signature.contains("amlogic") ||
                signature.contains("rk3") ||
                signature.contains("allwinner") ||
                signature.contains("hg680") ||
                signature.contains("fiberhome") ||
                signature.contains("zte") ||
                signature.contains("akari") ||
                signature.contains("firetv") ||
                signature.contains("mibox") ||
                signature.contains("shield")) {
                return true
            }
            // A touchscreen device without telephony and without a matching name counts as TV only
            // if it reports ethernet.
            return packageManager.hasSystemFeature(PackageManager.FEATURE_ETHERNET)
        } catch (e: Exception) {
        }
        // An exception from any check above falls through to true, so TV layout is the default.
        return true
    }

    // Adjust Header topBar, Main Tiles, and Sidebar Panel ENTIRELY via Kotlin code for Phone/Tablet.
    private fun adjustHpDimensions() {
        // Changes only layout parameters and text sizes of existing views. Any failure is logged
        // and the XML sizes stay.
        try {
            // Every dp value below is multiplied by this. For example, 40dp at density 3.0 gives a
            // 120px top bar.
            val density = resources.displayMetrics.density
            
            // 1. Header topBar: set height to 40dp
            findViewById<View>(R.id.topBar)?.let { topBar ->
                topBar.layoutParams?.let { lp ->
                    lp.height = (40 * density).toInt()
                }
            }

            // 2. Main Tiles container: Give it 1.35 weight for vertical scaling
            val dashboardTiles = findViewById<View>(R.id.btnLiveTv)?.parent as? View
            // Weight only applies to children of a LinearLayout, so other parent types are left
            // alone.
            if (dashboardTiles != null && dashboardTiles.layoutParams is LinearLayout.LayoutParams) {
                val paramsTiles = dashboardTiles.layoutParams as LinearLayout.LayoutParams
                // A height of 0 lets the 1.35 weight decide the height.
                paramsTiles.height = 0 // Re-activate weight sizing
                paramsTiles.weight = 1.35f
                dashboardTiles.layoutParams = paramsTiles
            }

            // 3. Category Tiles Padding & Internal Components Scaling
            val tileIds = listOf(R.id.btnLiveTv, R.id.btnMovies, R.id.btnSeries)
            for (tileId in tileIds) {
                // A missing tile, or one that is not a ViewGroup, is skipped.
                val card = findViewById<ViewGroup>(tileId) ?: continue
                
                // Perkecil padding tiles agar isi kartu muat di layar kecil
                val padH = (6 * density).toInt()
                val padV = (4 * density).toInt()
                // At density 3.0 this gives 18px left and right padding and 12px top and bottom
                // padding.
                card.setPadding(padH, padV, padH, padV)

                // The tile's children are found by position (icon, title, subtitle, badge). The
                // safe casts skip any position whose view has a different type.
                val icon = card.getChildAt(0) as? ImageView
                icon?.layoutParams?.let { it.width = (32 * density).toInt() }
                icon?.layoutParams?.let { it.height = (32 * density).toInt() }

                val title = card.getChildAt(1) as? TextView
                title?.textSize = 15f

                val subtitle = card.getChildAt(2) as? TextView
                subtitle?.textSize = 11.5f

                val badge = card.getChildAt(3) as? TextView
                badge?.textSize = 9.5f
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Hitung Span Count adaptif agar grid memanjang melebar di panel HP/Tablet
    private fun calculateSpanCount(minItemWidthDp: Int): Int {
        // The screen width is converted from pixels to dp. For example, 1080px at density 2.75 is
        // about 392.7dp.
        val displayMetrics = resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        // 392.7dp divided by a 130dp minimum is 3.02, which truncates to 3 columns.
        val count = (screenWidthDp / minItemWidthDp).toInt()
        // Narrow screens still get at least 2 columns.
        return count.coerceAtLeast(2)
    }

    private fun checkAccountExpiration(expTimestamp: String?) {
        // The literal string "null" is treated the same as a missing value, so no dialog appears.
        if (expTimestamp.isNullOrEmpty() || expTimestamp == "null") return

        try {
            // Only Unix seconds are expected here. A non-numeric value throws, is caught below and
            // shows no dialog, even though formatExpDate can still display it.
            val expTimeMs = expTimestamp.toLong() * 1000L // Konversi detik (Unix) ke milidetik
            val now = System.currentTimeMillis()

            // Expiry is reached at the exact stored instant, not only after it.
            if (now >= expTimeMs) {
                // Masa aktif habis: tampilkan dialog
                showExpiredDialog(expTimeMs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the blocking expiry dialog. It cannot be cancelled, so its logout button is the only
     * way out.
     */
    private fun showExpiredDialog(expTimeMs: Long) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_expired)
        // Back and outside taps are ignored.
        dialog.setCancelable(false)

        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val txtExpiredMsg = dialog.findViewById<TextView>(R.id.txtExpiredMsg)
        val btnExpiredLogout = dialog.findViewById<Button>(R.id.btnExpiredLogout)

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // "-" is shown for any value that is missing.
        val savedUser = sharedPref.getString("USERNAME", "-") ?: "-"
        val savedPass = sharedPref.getString("PASSWORD", "-") ?: "-"

        // Month names come out in Indonesian because of the id-ID locale.
        val sdf = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
        val dateStr = sdf.format(Date(expTimeMs))

        txtExpiredMsg.text = "Masa aktif akun/playlist Anda telah BERAKHIR pada:\n\n$dateStr\n\n" +
                "Username: $savedUser\nPassword: $savedPass\n\n" +
                "Silakan hubungi admin/penyedia layanan untuk melakukan perpanjangan paket."

        // D-pad focus feedback: a slight enlarge and a raised shadow, undone when focus leaves.
        btnExpiredLogout.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }

        // Dismisses the dialog first, then clears every key in USER_SESSION, not just the
        // credentials, before going to login.
        btnExpiredLogout.setOnClickListener {
            dialog.dismiss()
            // Logout: hapus sesi lalu kembali ke layar login
            val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            sharedPref.edit().clear().apply()
            openLoginActivity()
        }

        dialog.show()
    }

    /**
     * The category strings are passed to ChannelListActivity as CATEGORY_NAME.
     */
    private fun setupCategoryTileClicks() {
        val tiles = mapOf(
            R.id.btnLiveTv to "LIVE_TV",
            R.id.btnMovies to "MOVIES",
            R.id.btnSeries to "SERIES"
        )

        for ((viewId, categoryName) in tiles) {
            findViewById<View>(viewId)?.setOnClickListener {
                openChannelList(categoryName)
            }
        }
    }

    /**
     * Writes the same percentage to all three count labels. Must run on the main thread and only
     * after onCreate has bound the labels.
     */
    fun updateLoadingProgress(percent: Int) {
        txtLiveCount.text = "Memuat... $percent%"
        txtMoviesCount.text = "Memuat... $percent%"
        txtSeriesCount.text = "Memuat... $percent%"
    }

    /**
     * Progress moves from 10 to 30 to 60, then takes whatever the parser reports. It ends on the
     * real counts, on zeros for invalid content, or on an error toast.
     */
    private fun loadPlaylistDataAndCounts(username: String, password: String) {
        // Set before the coroutine starts, so the labels change at once.
        updateLoadingProgress(10)
        // Unduh playlist di background thread
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Tampilkan progres memuat
                withContext(Dispatchers.Main) {
                    updateLoadingProgress(30)
                }

                // A blocking network call, kept on Dispatchers.IO.
                val m3uContent = ServerManager.fetchPlaylistWithAutoFailover(client, this@MainActivity, username, password)

                withContext(Dispatchers.Main) {
                    updateLoadingProgress(60)
                }

                // The non-null assertion below relies on isValidM3UContent returning true only for
                // non-null content.
                if (ServerManager.isValidM3UContent(m3uContent)) {
                    val streamBytes = m3uContent!!.toByteArray(Charsets.UTF_8)
                    val inputStream = ByteArrayInputStream(streamBytes)
                    // The progress callback runs on the parsing thread, so each value is passed to
                    // the main thread through its own coroutine.
                    val allChannels = PlaylistParser.parseM3U(inputStream) { progress ->
                        // Update loading message as parsing progresses
                        lifecycleScope.launch(Dispatchers.Main) {
                            updateLoadingProgress(progress)
                        }
                    }

                    // Store the entire playlist globally so other screens can filter without re-fetching!
                    cachedAllChannels = allChannels

                    // Pisahkan Untuk Counts (Menghitung jumlah item untuk masing-masing kategori)
                    val liveList = mutableListOf<ChannelItem>()
                    // Series is tested before VOD, so each channel lands in exactly one of the
                    // three lists, with live TV as the fallback.
                    val vodList = mutableListOf<ChannelItem>()
                    val seriesList = mutableListOf<ChannelItem>()

                    for (chan in allChannels) {
                        val group = chan.groupTitle ?: ""
                        val url = chan.streamUrl
                        // For example, group "DRAKOR" goes to series even when its URL ends in
                        // ".mp4".
                        if (isSeriesChannel(group, url)) {
                            seriesList.add(chan)
                        } else if (isVodChannel(group, url)) {
                            vodList.add(chan)
                        } else {
                            liveList.add(chan)
                        }
                    }

                    // The companion caches are replaced only after the split finishes, so readers
                    // never see a partly filled list.
                    cachedLiveChannels = liveList
                    cachedVodChannels = vodList
                    cachedSeriesChannels = seriesList

                    // Acak Top Rated: Ambil video secara acak dari kumpulan Film VOD untuk dirender logo / poster mini
                    val randomTopRated = if (vodList.isNotEmpty()) {
                        // Up to seven random movies. Live channels are used when there are no
                        // movies, and fewer than seven items gives a shorter row.
                        vodList.shuffled().take(7)
                    } else {
                        liveList.shuffled().take(7)
                    }

                    // Counts, the adapter and the timer restart all happen on the main thread.
                    withContext(Dispatchers.Main) {
                        // Update Counts and Top Rated items
                        txtLiveCount.text = "${liveList.size} SALURAN"
                        txtMoviesCount.text = "${vodList.size} JUDUL"
                        txtSeriesCount.text = "${seriesList.size} SERIAL"
                        // The click position comes from indexOf, so it points at the first item in
                        // the row that equals the clicked one.
                        recyclerTopRated.adapter = PosterAdapter(randomTopRated) { chan ->
                            openPlayerWithPlaylist(randomTopRated, randomTopRated.indexOf(chan))
                        }

                        // Mulai ulang timer auto-update setelah playlist dimuat
                        startAutoUpdateTimer()
                    }
                } else {
                    // Invalid content shows zeros but leaves the caches as they were.
                    withContext(Dispatchers.Main) {
                        txtLiveCount.text = "0 SALURAN"
                        txtMoviesCount.text = "0 JUDUL"
                        txtSeriesCount.text = "0 SERIAL"
                    }
                }
            } catch (e: Exception) {
                // Any exception during fetch or parse ends in an error toast showing the exception
                // message. Counts stay at the last progress text.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showCustomToast(this@MainActivity, "Gagal memuat playlist: ${e.message}")
                }
            }
        }
    }

    /**
     * Removing first keeps at most one pending refresh, even though this is called from both
     * onResume and the end of the first load.
     */
    private fun startAutoUpdateTimer() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable)
        // Jalankan pembaruan playlist otomatis pertama 10 detik setelah dijadwalkan
        autoUpdateHandler.postDelayed(autoUpdateRunnable, AUTO_UPDATE_INTERVAL_MS)
    }

    /**
     * Cancels only a pending tick; a fetch coroutine already running goes on.
     */
    private fun stopAutoUpdateTimer() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable)
    }

    // Unduh dan perbarui list channel secara senyap (tanpa progress bar) setiap 10 detik
    private fun performSilentPlaylistUpdate() {
        // Credentials are re-read on every tick, so a logout stops the refreshes at the next
        // check.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val username = sharedPref.getString("USERNAME", "") ?: ""
        val password = sharedPref.getString("PASSWORD", "") ?: ""

        // With no credentials, this tick does nothing but the runnable still reposts itself.
        if (username.isEmpty() || password.isEmpty()) return

        // Tied to lifecycleScope, so coroutines still running are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val m3uContent = ServerManager.fetchPlaylistWithAutoFailover(client, this@MainActivity, username, password)
                
                if (ServerManager.isValidM3UContent(m3uContent)) {
                    val streamBytes = m3uContent!!.toByteArray(Charsets.UTF_8)
                    // Parsed without a progress callback, so the labels keep their numbers during
                    // a refresh.
                    val allChannels = PlaylistParser.parseM3U(ByteArrayInputStream(streamBytes))
                    // An empty parse leaves caches and counts unchanged rather than showing zeros.
                    if (allChannels.isNotEmpty()) {
                        // Update secara global
                        cachedAllChannels = allChannels

                        // Same split rules as the first load, so counts and caches match across
                        // refreshes.
                        val liveList = mutableListOf<ChannelItem>()
                        val vodList = mutableListOf<ChannelItem>()
                        val seriesList = mutableListOf<ChannelItem>()

                        for (chan in allChannels) {
                            val group = chan.groupTitle ?: ""
                            val url = chan.streamUrl
                            if (isSeriesChannel(group, url)) {
                                seriesList.add(chan)
                            } else if (isVodChannel(group, url)) {
                                vodList.add(chan)
                            } else {
                                liveList.add(chan)
                            }
                        }

                        cachedLiveChannels = liveList
                        cachedVodChannels = vodList
                        cachedSeriesChannels = seriesList

                        // Update Counts on UI Thread
                        withContext(Dispatchers.Main) {
                            // Only the counts change. The top-rated row keeps the posters from the
                            // first load.
                            txtLiveCount.text = "${liveList.size} SALURAN"
                            txtMoviesCount.text = "${vodList.size} JUDUL"
                            txtSeriesCount.text = "${seriesList.size} SERIAL"
                        }
                    }
                }
            } catch (e: Exception) {
                // Gagal update otomatis silent, diabaikan dan akan dicoba lagi pada siklus berikutnya
            }
        }
    }

    // Helper to determine if a channel is a Series (TV Show)
    private fun isSeriesChannel(group: String, url: String): Boolean {
        // Group text is uppercased and the URL lowercased with Locale.ROOT, so matching ignores
        // case and does not depend on the device locale.
        val upperGroup = group.uppercase(Locale.ROOT)
        val lowerUrl = url.lowercase(Locale.ROOT)
        // Any group containing WARKOP is never a series, even with a "/series/" URL.
        val isWarkop = upperGroup.contains("WARKOP")

        // Any one keyword is enough. For example, group "Sinetron Pagi" uppercases to contain
        // "SINETRON" and returns true.
        if (!isWarkop) {
            // Include Drama Korea / China / Turki and general TV Shows for Series category
            if (lowerUrl.contains("/series/") ||
                upperGroup.contains("SERIES") ||
                upperGroup.contains("SERIAL") ||
                upperGroup.contains("SITCOM") ||
                upperGroup.contains("SINETRON") ||
                upperGroup.contains("ANIME") ||
                upperGroup.contains("DRAMA KOREA") ||
                upperGroup.contains("DRAMA CHINA") ||
                upperGroup.contains("K-DRAMA") ||
                upperGroup.contains("C-DRAMA") ||
                upperGroup.contains("DRAKOR") ||
                upperGroup.contains("TURKI")) {
                // A "/series/" path alone is enough, whatever the group says.
                return true
            }
        }
        // Reached for WARKOP groups and for anything with no series marker.
        return false
    }

    // Helper to determine if a channel is a Movie (VOD) vs Live TV
    private fun isVodChannel(group: String, url: String): Boolean {
        // Repeats the series test so this helper can be called alone and still never call a series
        // a movie.
        if (isSeriesChannel(group, url)) return false
        val lowerUrl = url.lowercase(Locale.ROOT)
        val upperGroup = group.uppercase(Locale.ROOT)

        if (lowerUrl.contains(".mp4") ||
            lowerUrl.contains(".mkv") ||
            lowerUrl.contains(".avi") ||
            lowerUrl.contains(".mov") ||
            lowerUrl.contains("/movie/") ||
            lowerUrl.contains("/vod/")) {

            // Treat as a pure Movie if it is in the /movie/ or /vod/ patterns
            if (lowerUrl.contains("/movie/") || lowerUrl.contains("/vod/")) {
                // Path markers win without looking at the group.
                return true
            }

            // Group title yang menandakan film, atau file berakhiran mp4/mkv/avi
            if (upperGroup.contains("WARKOP") ||
                upperGroup.contains("MOVIE") ||
                upperGroup.contains("FILM") ||
                upperGroup.contains("VOD") ||
                upperGroup.contains("BIOSKOP") ||
                upperGroup.contains("CINEMA") ||
                upperGroup.contains("BOX OFFICE") ||
                upperGroup.contains("HOLLYWOOD") ||
                upperGroup.contains("NETFLIX") ||
                lowerUrl.endsWith(".mp4") ||
                lowerUrl.endsWith(".mkv") ||
                lowerUrl.endsWith(".avi")) {
                // The group keywords are checked here, together with URLs that end in a video
                // extension.
                return true
            }
        }

        // Everything not caught above falls back to live TV in the callers.
        return false
    }

    // Helper function to determine the category of a channel string
    private fun getChannelCategoryName(channel: ChannelItem): String {
        // Uses the same series, movies, live order as the playlist split, so search opens an item
        // in the list it was counted in.
        val group = channel.groupTitle ?: ""
        val url = channel.streamUrl
        return when {
            isSeriesChannel(group, url) -> "SERIES"
            isVodChannel(group, url) -> "MOVIES"
            else -> "LIVE_TV"
        }
    }

    /**
     * Fills the account section from saved preferences and device build fields, and wires its
     * logout button.
     */
    private fun setupSidebarAccountDetails(expTimestamp: String?) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val username = sharedPref.getString("USERNAME", "") ?: ""
        val password = sharedPref.getString("PASSWORD", "") ?: ""
        // A stored EXP_DATE wins; the passed value is used only when the preference is absent.
        val expDate = sharedPref.getString("EXP_DATE", expTimestamp) ?: expTimestamp

        val txtSUName = findViewById<TextView>(R.id.sidebarTxtUsername)
        val txtSPass = findViewById<TextView>(R.id.sidebarTxtPassword)
        val txtSDevice = findViewById<TextView>(R.id.sidebarTxtDeviceName)
        val txtSMac = findViewById<TextView>(R.id.sidebarTxtMacAddress)
        val txtSOS = findViewById<TextView>(R.id.sidebarTxtOsVersion)
        val txtSExp = findViewById<TextView>(R.id.sidebarTxtExpDate)
        val btnSLogout = findViewById<Button>(R.id.sidebarBtnLogout)

        txtSUName?.text = username
        txtSPass?.text = password

        // Only the first character changes. For example, "acme" becomes "Acme".
        val brand = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val model = Build.MODEL
        val deviceName = "$brand $model"
        val osStr = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // A fixed fallback string is used when ANDROID_ID is null.
        val androidIdStr = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "001122334455"
        // The ID is uppercased and split into two-character pairs joined by colons. For example,
        // "a1b2c3" becomes "A1:B2:C3", and an odd length leaves a single last character.
        val macStr = androidIdStr.uppercase(Locale.ROOT).chunked(2).joinToString(":")

        txtSDevice?.text = deviceName
        txtSMac?.text = macStr
        txtSOS?.text = osStr

        // The expiry text is formatted the same way as in the account dialog.
        txtSExp?.text = formatExpDate(expDate)

        // Sidebar Card & Button Focus listeners
        btnSLogout?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }

        // Clears the whole USER_SESSION file before returning to login.
        btnSLogout?.setOnClickListener {
            val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            pref.edit().clear().apply()
            showCustomToast(this@MainActivity, "Berhasil keluar!")
            openLoginActivity()
        }
    }

    /**
     * Kept across timer restarts within this instance, so the rotation goes on from the last image
     * instead of going back to the start.
     */
    private var currentWallpaperIndex = 0

    /**
     * Non-null only while random rotation is running. onResume uses a null value to decide whether
     * to restart after onPause.
     */
    private var wallpaperRunnable: Runnable? = null
    /**
     * Main-looper handler, so the runnable can set the ImageView directly.
     */
    private var wallpaperTimerHandler = Handler(Looper.getMainLooper())

    /**
     * Cancels any running rotation, then shows a rotating or fixed wallpaper in glass mode, or
     * hides the wallpaper view in standard mode.
     */
    private fun startWallpaperTimerIfApplicable() {
        // Stopping first ensures there is never more than one rotation loop.
        stopWallpaperTimer()

        if (isDestroyed || isFinishing) return

        // Both preferences are read again on each start, so changes saved in settings take effect
        // here.
        val uiMode = UserPreferencesManager.getUiMode(this)
        val wallpaperMode = UserPreferencesManager.getWallpaperMode(this)
        val imgWallpaper = findViewById<ImageView>(R.id.imgBackgroundWallpaper)

        if (uiMode == UserPreferencesManager.UI_MODE_GLASS) {
            imgWallpaper?.visibility = View.VISIBLE
            
            // High-quality cross-fade transition
            val crossFadeFactory = DrawableCrossFadeFactory.Builder(1000)
                .setCrossFadeEnabled(true)
                .build()

            // Random mode rotates through the built-in list. Any other stored value is loaded once
            // as a single image.
            if (wallpaperMode == UserPreferencesManager.WALLPAPER_RANDOM) {
                wallpaperRunnable = object : Runnable {
                    override fun run() {
                        if (isDestroyed || isFinishing) return
                        
                        // Grab current loaded drawable if it's beyond transition to preserve it on loading screens
                        val currentDrawable = imgWallpaper?.drawable?.let { 
                            // After a cross-fade the view holds a TransitionDrawable whose second
                            // layer is the image now shown. That layer is used as the placeholder,
                            // so the next fade starts from the current picture, not from the
                            // transition object.
                            if (it is TransitionDrawable) it.getDrawable(1) else it
                        }

                        // The index moves forward before loading and wraps around. With five URLs
                        // the order is 1, 2, 3, 4, 0, 1 and so on; the first run after creation
                        // shows index 1.
                        currentWallpaperIndex = (currentWallpaperIndex + 1) % UserPreferencesManager.WALLPAPER_URLS.size
                        
                        imgWallpaper?.let { imageView ->
                            try {
                                // The application context ties the request to the app rather than
                                // this activity; the runnable checks the activity state itself.
                                Glide.with(this@MainActivity.applicationContext)
                                    .load(UserPreferencesManager.WALLPAPER_URLS[currentWallpaperIndex])
                                    .placeholder(currentDrawable)
                                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .into(imageView)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        
                        if (!isDestroyed && !isFinishing) {
                            // The runnable re-schedules itself every 10 s while the activity
                            // lives. onPause removes the pending post.
                            wallpaperTimerHandler.postDelayed(this, 10000)
                        }
                    }
                }
                // Runs once now, so the first image appears at once instead of after 10 s.
                wallpaperRunnable?.run()
            } else {
                // Load user-selected static wallpaper once, keeping current screen seamless
                val currentDrawable = imgWallpaper?.drawable?.let { 
                    // Same placeholder reuse as in random mode, so switching to a fixed image
                    // fades from the current one.
                    if (it is TransitionDrawable) it.getDrawable(1) else it
                }
                imgWallpaper?.let { 
                    try {
                        // In this branch the stored preference value itself is the Glide load
                        // source.
                        Glide.with(applicationContext)
                            .load(wallpaperMode)
                            .placeholder(currentDrawable)
                            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .into(it) 
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        } else {
            // Standard mode hides the wallpaper, but the last loaded drawable stays in the view.
            imgWallpaper?.visibility = View.GONE
        }
    }

    /**
     * Safe to call when nothing is running. Clearing the field is what lets onResume restart the
     * rotation.
     */
    private fun stopWallpaperTimer() {
        wallpaperRunnable?.let { wallpaperTimerHandler.removeCallbacks(it) }
        wallpaperRunnable = null
    }

    /**
     * Reads the saved UI mode and top-rated theme, sets backgrounds, then restarts the wallpaper.
     * Called in onCreate and after saving settings.
     */
    private fun applyUiMode() {
        val uiMode = UserPreferencesManager.getUiMode(this)
        
        // The background goes on the top bar's parent, not on the top bar itself.
        val topBar = findViewById<View>(R.id.topBar)?.parent as? View
        val btnLiveTv = findViewById<View>(R.id.btnLiveTv)
        val btnMovies = findViewById<View>(R.id.btnMovies)
        val btnSeries = findViewById<View>(R.id.btnSeries)
        val navSidebar = findViewById<View>(R.id.navSidebar)

        // Ids missing from the layout come back null and are skipped in both loops below.
        val topBarItems = listOf(
            findViewById<View>(R.id.btnAccountInfo),
            findViewById<View>(R.id.btnSearch),
            findViewById<View>(R.id.btnProFavorites),
            findViewById<View>(R.id.btnProHistory),
            findViewById<View>(R.id.btnProAccount),
            findViewById<View>(R.id.btnProSearch)
        )
        val topRatedFrame = findViewById<View>(R.id.layoutTopRatedFrame)
        
        val selectedTopRatedTheme = UserPreferencesManager.getTopRatedTheme(this)
        // Any theme value other than blue, purple or orange, including an unknown one, gets the
        // dark frame.
        when (selectedTopRatedTheme) {
            UserPreferencesManager.TOP_RATED_THEME_BLUE -> {
                topRatedFrame?.setBackgroundResource(R.drawable.bg_top_rated_blue)
            }
            UserPreferencesManager.TOP_RATED_THEME_PURPLE -> {
                topRatedFrame?.setBackgroundResource(R.drawable.bg_top_rated_purple)
            }
            UserPreferencesManager.TOP_RATED_THEME_ORANGE -> {
                topRatedFrame?.setBackgroundResource(R.drawable.bg_top_rated_orange)
            }
            else -> {
                topRatedFrame?.setBackgroundResource(R.drawable.bg_top_rated_dark)
            }
        }
        
        if (uiMode == UserPreferencesManager.UI_MODE_GLASS) {
            // In glass mode the top bar container has no background, so the wallpaper behind it
            // shows through.
            topBar?.background = null
            btnLiveTv?.setBackgroundResource(R.drawable.bg_glass_3d_card_livetv)
            btnMovies?.setBackgroundResource(R.drawable.bg_glass_3d_card_movies)
            btnSeries?.setBackgroundResource(R.drawable.bg_glass_3d_card_series)
            navSidebar?.setBackgroundResource(R.drawable.bg_glass_3d_sidebar)
            
            for (item in topBarItems) {
                item?.setBackgroundResource(R.drawable.bg_glass_3d_topbar_item)
            }
        } else {
            // Standard mode resets every element, so switching from glass leaves nothing from the
            // glass theme.
            topBar?.setBackgroundResource(R.drawable.bg_main_dark_blue_red)
            btnLiveTv?.setBackgroundResource(R.drawable.bg_card_livetv_3d)
            btnMovies?.setBackgroundResource(R.drawable.bg_card_movies_3d)
            btnSeries?.setBackgroundResource(R.drawable.bg_card_series_3d)
            navSidebar?.background = null
            
            for (item in topBarItems) {
                item?.setBackgroundResource(R.drawable.bg_group_chip)
            }
        }
        
        // Last step, so the wallpaper view's visibility matches the mode just applied.
        startWallpaperTimerIfApplicable()
    }

    /**
     * Loads the panel from saved preferences and wires its controls. Wallpaper choices are saved
     * the moment they are clicked; the other settings are written only by the save button.
     */
    private fun setupSettingsPanel() {
        // Top Rated Theme Selectors
        val rbDark = findViewById<RadioButton>(R.id.radioTopRatedDark)
        val rbBlue = findViewById<RadioButton>(R.id.radioTopRatedBlue)
        val rbPurple = findViewById<RadioButton>(R.id.radioTopRatedPurple)
        val rbOrange = findViewById<RadioButton>(R.id.radioTopRatedOrange)
        val topRatedRadios = listOf(rbDark, rbBlue, rbPurple, rbOrange)
        
        // These radio buttons are not mutually exclusive on their own, so a click unchecks every
        // other button in the list.
        val syncTopRatedRadio = { active: RadioButton? ->
            for (rb in topRatedRadios) {
                if (rb != active) rb?.isChecked = false
            }
        }
        
        for (rb in topRatedRadios) {
            rb?.setOnClickListener { syncTopRatedRadio(rb) }
        }

        // UI Mode Selectors
        val radioThemeStandard = findViewById<RadioButton>(R.id.radioThemeStandard)
        val radioThemeGlass = findViewById<RadioButton>(R.id.radioThemeGlass)
        val radioGroupTheme = findViewById<RadioGroup>(R.id.radioGroupTheme)

        // Wallpaper Selectors layout container
        val layoutWallpaperSettings = findViewById<LinearLayout>(R.id.layoutWallpaperSettings)
        val rbWallRandom = findViewById<RadioButton>(R.id.radioWallRandom)
        val rbWall1 = findViewById<RadioButton>(R.id.radioWall1)
        val rbWall2 = findViewById<RadioButton>(R.id.radioWall2)
        val rbWall3 = findViewById<RadioButton>(R.id.radioWall3)
        val rbWall4 = findViewById<RadioButton>(R.id.radioWall4)
        val rbWall5 = findViewById<RadioButton>(R.id.radioWall5)
        val rbFocusNext = findViewById<RadioButton>(R.id.radioFocusNext)
        val rbFocusOrigin = findViewById<RadioButton>(R.id.radioFocusOrigin)

        val btnSaveSettings = findViewById<Button>(R.id.btnSaveSettings)

        // Select top rated based on saved preferences
        val activeTopRatedTheme = UserPreferencesManager.getTopRatedTheme(this)
        // All four are unchecked before the saved theme is checked, so a stale selection from an
        // earlier visit cannot remain.
        for (rb in topRatedRadios) rb?.isChecked = false
        when (activeTopRatedTheme) {
            UserPreferencesManager.TOP_RATED_THEME_BLUE -> rbBlue?.isChecked = true
            UserPreferencesManager.TOP_RATED_THEME_PURPLE -> rbPurple?.isChecked = true
            UserPreferencesManager.TOP_RATED_THEME_ORANGE -> rbOrange?.isChecked = true
            else -> rbDark?.isChecked = true
        }

        // Custom Radio Button listener for Wallpaper to keep exact transition animations intact
        val allWallRbs = listOf(rbWallRandom, rbWall1, rbWall2, rbWall3, rbWall4, rbWall5)
        // Unchecks the other wallpaper buttons, works out the mode from what stays checked, saves
        // it and restarts the wallpaper at once. The live preview does not wait for the save
        // button.
        fun syncWallpaperRadio(active: RadioButton?) {
            for (rb in allWallRbs) {
                if (rb != active) rb?.isChecked = false
            }
            // Update wallpaper preference immediately
            val mode = when {
                // The first checked button wins; none checked means random.
                rbWall1?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[0]
                rbWall2?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[1]
                rbWall3?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[2]
                rbWall4?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[3]
                rbWall5?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[4]
                else -> UserPreferencesManager.WALLPAPER_RANDOM
            }
            // Written immediately, so this choice persists even if the save button is never
            // pressed.
            UserPreferencesManager.setWallpaperMode(this, mode)
            startWallpaperTimerIfApplicable() // Restart auto-play transitions immediately
        }

        for (rb in allWallRbs) {
            rb?.setOnClickListener { syncWallpaperRadio(rb) }
        }

        // Select focus mode
        val selectedFocusMode = UserPreferencesManager.getGroupFocusMode(this)
        // Anything other than the origin mode shows as the next mode.
        if (selectedFocusMode == UserPreferencesManager.FOCUS_MODE_ORIGIN) {
            rbFocusOrigin?.isChecked = true
        } else {
            rbFocusNext?.isChecked = true
        }

        // Select user-saved auto run mode
        val rbAutoRunEnable = findViewById<RadioButton>(R.id.radioAutoStartEnable)
        val rbAutoRunDisable = findViewById<RadioButton>(R.id.radioAutoStartDisable)
        // Shows the stored auto-start state without asking for anything.
        if (UserPreferencesManager.isAutoStartEnabled(this)) {
            rbAutoRunEnable?.isChecked = true
        } else {
            rbAutoRunDisable?.isChecked = true
        }

        // Turning auto-start on asks for the overlay permission at once if it is missing. Turning
        // it off does nothing until save.
        rbAutoRunEnable?.setOnClickListener {
            if (rbAutoRunEnable.isChecked) {
                if (!UserPreferencesManager.checkOverlayPermission(this)) {
                    UserPreferencesManager.requestOverlayPermission(this)
                }
            }
        }

        // Select active UI mode based on preferences
        val currentMode = UserPreferencesManager.getUiMode(this)
        // The wallpaper subpanel is shown only in glass mode, matching
        // startWallpaperTimerIfApplicable.
        if (currentMode == UserPreferencesManager.UI_MODE_GLASS) {
            radioThemeGlass?.isChecked = true
            layoutWallpaperSettings?.visibility = View.VISIBLE
        } else {
            radioThemeStandard?.isChecked = true
            layoutWallpaperSettings?.visibility = View.GONE
        }

        // Listen to theme change state to show/hide the background wallpaper subpanel instantly
        radioGroupTheme?.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radioThemeGlass) {
                // Only the subpanel's visibility follows the theme buttons here. The mode itself
                // is saved by the save button.
                layoutWallpaperSettings?.visibility = View.VISIBLE
            } else {
                layoutWallpaperSettings?.visibility = View.GONE
            }
        }

        // Select active wallpaper mode based on preferences
        val currentWallpaperMode = UserPreferencesManager.getWallpaperMode(this)
        // Matches the stored value against the URL list. Any other value, including the random
        // marker, checks the random button.
        when (currentWallpaperMode) {
            UserPreferencesManager.WALLPAPER_URLS[0] -> rbWall1?.isChecked = true
            UserPreferencesManager.WALLPAPER_URLS[1] -> rbWall2?.isChecked = true
            UserPreferencesManager.WALLPAPER_URLS[2] -> rbWall3?.isChecked = true
            UserPreferencesManager.WALLPAPER_URLS[3] -> rbWall4?.isChecked = true
            UserPreferencesManager.WALLPAPER_URLS[4] -> rbWall5?.isChecked = true
            else -> rbWallRandom?.isChecked = true
        }

        // Hover Styling for Save button
        btnSaveSettings?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }

        // Reads every control as it is now, writes all five preferences, asks for the overlay
        // permission if auto-start is on, then applies the design.
        btnSaveSettings?.setOnClickListener {
            // Glass only when its button is checked; otherwise standard.
            val chosenUiMode = if (radioThemeGlass?.isChecked == true) {
                UserPreferencesManager.UI_MODE_GLASS
            } else {
                UserPreferencesManager.UI_MODE_STANDARD
            }

            val chosenTopRatedTheme = when {
                rbBlue?.isChecked == true -> UserPreferencesManager.TOP_RATED_THEME_BLUE
                rbPurple?.isChecked == true -> UserPreferencesManager.TOP_RATED_THEME_PURPLE
                rbOrange?.isChecked == true -> UserPreferencesManager.TOP_RATED_THEME_ORANGE
                else -> UserPreferencesManager.TOP_RATED_THEME_DARK
            }

            val chosenWallpaperMode = when {
                rbWall1?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[0]
                rbWall2?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[1]
                rbWall3?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[2]
                rbWall4?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[3]
                rbWall5?.isChecked == true -> UserPreferencesManager.WALLPAPER_URLS[4]
                else -> UserPreferencesManager.WALLPAPER_RANDOM
            }

            val chosenFocusMode = if (rbFocusOrigin?.isChecked == true) {
                UserPreferencesManager.FOCUS_MODE_ORIGIN
            } else {
                UserPreferencesManager.FOCUS_MODE_NEXT
            }

            // Re-read at click time, so the current check state is used.
            val chosenAutoStart = findViewById<RadioButton>(R.id.radioAutoStartEnable)?.isChecked == true

            // Write all at once
            UserPreferencesManager.setUiMode(this, chosenUiMode)
            // All five preferences are written before applyUiMode reads them.
            UserPreferencesManager.setTopRatedTheme(this, chosenTopRatedTheme)
            UserPreferencesManager.setWallpaperMode(this, chosenWallpaperMode)
            UserPreferencesManager.setGroupFocusMode(this, chosenFocusMode)
            UserPreferencesManager.setAutoStartEnabled(this, chosenAutoStart)
            // The permission is asked for again on save in case it was refused when the button was
            // clicked.
            if (chosenAutoStart) {
                if (!UserPreferencesManager.checkOverlayPermission(this)) {
                    UserPreferencesManager.requestOverlayPermission(this)
                }
            }
            // The toast comes before applyUiMode restyles the screen.
            showCustomToast(this, "Pengaturan Disimpan!")
            
            // Re-apply design instantly
            applyUiMode()
        }
    }

    /**
     * The call returns without doing anything for an empty list or an out-of-range index.
     * Otherwise it records history, stores the full list for the player and starts playback at
     * that position.
     */
    fun openPlayerWithPlaylist(channels: List<ChannelItem>, index: Int) {
        // Also covers the -1 that indexOf returns when the item is not in the list.
        if (channels.isEmpty() || index < 0 || index >= channels.size) return
        // The item is read only after the bounds check, so indexing cannot throw.
        val item = channels[index]
        
        // Simpan ke Riwayat
        UserPreferencesManager.addHistory(this, item)
        
        // Simpan seluruh list channel yang sedang ditampilkan ke Holder Global!
        PlaylistDataHolder.playlistItems = channels

        // The player gets the URL and name of the chosen item plus its position in the list stored
        // in PlaylistDataHolder.
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("STREAM_URL", item.streamUrl)
        intent.putExtra("CHANNEL_NAME", item.name)
        intent.putExtra("PLAYLIST_INDEX", index)
        startActivity(intent)
    }

    /**
     * Shows either the grid or the empty message, never both.
     */
    private fun loadFavoritesList() {
        val recyclerFav = findViewById<RecyclerView>(R.id.recyclerFavorites)
        val txtEmpty = findViewById<TextView>(R.id.txtEmptyFavorites)

        // Favourites are read fresh on each open.
        val favorites = UserPreferencesManager.getFavorites(this)
        if (favorites.isEmpty()) {
            recyclerFav?.visibility = View.GONE
            txtEmpty?.visibility = View.VISIBLE
        } else {
            recyclerFav?.visibility = View.VISIBLE
            txtEmpty?.visibility = View.GONE
            
            // Five columns on TV. Elsewhere the count comes from the screen width with a 130dp
            // minimum per column, and is never below 2.
            val span = if (isTvDevice()) 5 else calculateSpanCount(130)
            recyclerFav?.layoutManager = GridLayoutManager(this, span)
            // A new adapter on each open shows the current list. The click position comes from
            // indexOf in that list.
            recyclerFav?.adapter = SidebarChannelAdapter(favorites) { chan ->
                openPlayerWithPlaylist(favorites, favorites.indexOf(chan))
            }
        }
    }

    /**
     * Same flow as the favourites grid, but over the saved history.
     */
    private fun loadHistoryList() {
        val recyclerHist = findViewById<RecyclerView>(R.id.recyclerHistory)
        val txtEmpty = findViewById<TextView>(R.id.txtEmptyHistory)

        // History is read fresh on each open.
        val history = UserPreferencesManager.getHistory(this)
        if (history.isEmpty()) {
            recyclerHist?.visibility = View.GONE
            txtEmpty?.visibility = View.VISIBLE
        } else {
            recyclerHist?.visibility = View.VISIBLE
            txtEmpty?.visibility = View.GONE
            
            // Same column rule as favourites.
            val span = if (isTvDevice()) 5 else calculateSpanCount(130)
            recyclerHist?.layoutManager = GridLayoutManager(this, span)
            recyclerHist?.adapter = SidebarChannelAdapter(history) { chan ->
                openPlayerWithPlaylist(history, history.indexOf(chan))
            }
        }
    }

    // Helper adapter class for sidebars
    private class SidebarChannelAdapter(
        private var items: List<ChannelItem>,
        private val onClick: (ChannelItem) -> Unit
    ) : RecyclerView.Adapter<SidebarChannelAdapter.ChannelViewHolder>() {

        /**
         * Holds the logo and name views found once per inflated grid cell.
         */
        class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgLogo: ImageView = itemView.findViewById(R.id.imgChannelLogo)
            val txtName: TextView = itemView.findViewById(R.id.textChannelName)
        }

        /**
         * Attached to the parent for layout parameters only, as RecyclerView requires.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_grid, parent, false)
            return ChannelViewHolder(view)
        }

        /**
         * Binding sets the name, background, logo, focus effect, a click that records history and
         * plays, and a long-press that toggles the favourite.
         */
        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            val item = items[position]
            holder.txtName.text = item.name
            // A TextView ellipsized as marquee scrolls only while selected.
            holder.txtName.isSelected = true

            val ctx = holder.itemView.context
            // Every cell gets the chip background, whatever the UI mode.
            holder.itemView.setBackgroundResource(R.drawable.bg_group_chip)

            if (!item.logoUrl.isNullOrEmpty()) {
                try {
                    // Glide refuses loads for a destroyed activity, so the load is skipped while
                    // the hosting activity is finishing or destroyed.
                    if (ctx !is Activity || (!ctx.isFinishing && !ctx.isDestroyed)) {
                        Glide.with(ctx)
                            .load(item.logoUrl)
                            .fitCenter() // FitCenter: keeps channel logos full, no crop!
                            .placeholder(R.drawable.ic_tv)
                            .error(R.drawable.ic_tv)
                            .into(holder.imgLogo)
                    }
                } catch (e: Exception) {
                    // Any error starting the load leaves the default TV icon.
                    holder.imgLogo.setImageResource(R.drawable.ic_tv)
                }
            } else {
                holder.imgLogo.setImageResource(R.drawable.ic_tv)
            }

            // Hover / D-Pad Focus Listeners
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(150).start()
                    v.translationZ = 12f
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.translationZ = 0f
                }
            }

            // Add History & Trigger player action on click
            holder.itemView.setOnClickListener {
                UserPreferencesManager.addHistory(ctx, item)
                onClick(item)
            }

            // A long-press toggles the favourite and tells the user which way it went.
            holder.itemView.setOnLongClickListener {
                val added = UserPreferencesManager.toggleFavorite(ctx, item)
                if (added) {
                    showCustomToast(ctx, "❤️ '${item.name}' ditambahkan ke Favorit!")
                } else {
                    showCustomToast(ctx, "💔 '${item.name}' dihapus dari Favorit!")
                }
                // Returning true consumes the long-press, so no click follows.
                true
            }
        }

        /**
         * Follows the list given to the constructor; this adapter has no update method.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * Shows device, OS and expiry details in a cancellable dialog, with a logout button.
     */
    private fun showAccountInfoDialog(expTimestamp: String?) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_account_info)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val txtDeviceName = dialog.findViewById<TextView>(R.id.dialogTxtDeviceName)
        val txtMacAddress = dialog.findViewById<TextView>(R.id.dialogTxtMacAddress)
        val txtOsVersion = dialog.findViewById<TextView>(R.id.dialogTxtOsVersion)
        val txtExpDate = dialog.findViewById<TextView>(R.id.dialogTxtExpDate)
        val btnLogout = dialog.findViewById<Button>(R.id.dialogBtnLogout)

        val brand = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val model = Build.MODEL
        val deviceName = "$brand $model"
        val osStr = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // Same fallback and colon-pair formatting as the sidebar account view.
        val androidIdStr = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "001122334455"
        val macStr = androidIdStr.uppercase(Locale.ROOT).chunked(2).joinToString(":")

        txtDeviceName?.text = deviceName
        txtMacAddress?.text = macStr
        txtOsVersion?.text = osStr

        // Unlike the sidebar, the passed value is used directly, with no fresh preference read.
        txtExpDate?.text = formatExpDate(expTimestamp)

        // Dialog Logout Button
        btnLogout?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }

        // Dismisses the dialog, clears the whole session file and goes to login.
        btnLogout?.setOnClickListener {
            dialog.dismiss()
            val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            pref.edit().clear().apply()
            showCustomToast(this@MainActivity, "Berhasil keluar!")
            openLoginActivity()
        }

        dialog.show()
    }

    /**
     * Turns a stored expiry into display text. Missing or "null" means unlimited, numbers are read
     * as seconds or milliseconds, known date strings are reformatted, and anything else is shown
     * as given.
     */
    private fun formatExpDate(expTimestamp: String?): String {
        if (expTimestamp.isNullOrEmpty() || expTimestamp == "null") return "Unlimited / Selamanya"
        try {
            val num = expTimestamp.toLong()
            // Values below 10,000,000,000 are treated as Unix seconds and multiplied by 1000. For
            // example, 1700000000 becomes 1700000000000 ms, while a 13-digit value is already
            // milliseconds.
            val date = if (num < 10000000000L) {
                Date(num * 1000L) // Unix seconds
            } else {
                Date(num) // milliseconds
            }
            // Shown in Indonesian with the "Aktif s/d" prefix.
            return "Aktif s/d " + SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID")).format(date)
        } catch (e: Exception) {
            // Fallback jika nilai berupa string tanggal biasa
            val inputFormats = listOf(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            )
            // The formats are tried in order and the first successful parse wins. The most
            // detailed one comes first, so a full timestamp keeps its time.
            for (fmt in inputFormats) {
                try {
                    val d = fmt.parse(expTimestamp)
                    if (d != null) {
                        return "Aktif s/d " + SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID")).format(d)
                    }
                } catch (ex: Exception) {}
            }
            // An unparseable string is shown after the prefix as it was stored.
            return if (expTimestamp.isNotBlank()) "Aktif s/d $expTimestamp" else "Aktif"
        }
    }

    // Buka layar ChannelListActivity dengan membawa parameter kategori yang dipilih
    private fun openChannelList(category: String) {
        // The stored credentials and the category are passed as extras to the list screen.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val username = sharedPref.getString("USERNAME", "") ?: ""
        val password = sharedPref.getString("PASSWORD", "") ?: ""

        val intent = Intent(this, ChannelListActivity::class.java)
        intent.putExtra("USERNAME", username)
        intent.putExtra("PASSWORD", password)
        intent.putExtra("CATEGORY_NAME", category)
        startActivity(intent)
    }

    // Dialog pencarian channel berdasarkan nama dan grup
    private fun showSearchDialog() {
        // Searches the cached full playlist by name or group as the user types, and opens the
        // chosen result in the player within its own category list.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_search)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val density = resources.displayMetrics.density
        // Both limits are in pixels. For example, a 1920x1080 screen at density 2.0 gets a width
        // of min(1728, 960) = 960 and a height of min(918, 720) = 720.
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels

        // Adaptif: pakai 90% lebar layar, tapi maksimal 480dp agar tidak lebar berlebih di layar besar
        val targetWidth = (screenWidth * 0.90f).toInt().coerceAtMost((480 * density).toInt())
        
        // Ukuran Tinggi maksimal lebih ramping 360dp atau 85% tinggi layar
        val targetHeight = (screenHeight * 0.85f).toInt().coerceAtMost((360 * density).toInt())

        dialog.show()
        // The size is set after show, on the window the shown dialog is using.
        dialog.window?.setLayout(targetWidth, targetHeight)

        val etSearchQuery = dialog.findViewById<EditText>(R.id.etSearchQuery)
        val recyclerSearchHits = dialog.findViewById<RecyclerView>(R.id.recyclerSearchHits)
        val btnCancel = dialog.findViewById<Button>(R.id.btnSearchCancel)

        recyclerSearchHits?.layoutManager = LinearLayoutManager(this)
        
        // Pasang efek hover 3D ke tombol batal
        btnCancel?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }
        
        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }

        // Mirrors the data last given to the adapter.
        var currentOutput = listOf<ChannelItem>()

        // Adapter hasil untuk Search Dropdown List
        val adapter = SearchResultAdapter(currentOutput) { selectedChan ->
            dialog.dismiss()
            // Buka channel yang dipilih langsung ke layer player!
            // Tentukan daftar list asal dan kategori
            val category = getChannelCategoryName(selectedChan)
            // The chosen category's cache is used when it is non-empty; otherwise the player pages
            // through the whole playlist.
            val sourceList = when (category) {
                "SERIES" -> if (cachedSeriesChannels.isNotEmpty()) cachedSeriesChannels else cachedAllChannels
                "MOVIES" -> if (cachedVodChannels.isNotEmpty()) cachedVodChannels else cachedAllChannels
                else -> if (cachedLiveChannels.isNotEmpty()) cachedLiveChannels else cachedAllChannels
            }

            // Cari index channel sebenarnya di list asal
            val idx = sourceList.indexOfFirst { it.streamUrl == selectedChan.streamUrl || (it.name == selectedChan.name && it.groupTitle == selectedChan.groupTitle) }
            // When no match is found, playback starts at position 0 of the source list while the
            // URL extra still names the chosen channel.
            val validIndex = if (idx >= 0) idx else 0

            // The list is stored before the player starts, so the player can page through it.
            PlaylistDataHolder.playlistItems = sourceList
            UserPreferencesManager.addHistory(this@MainActivity, selectedChan)

            val intent = Intent(this@MainActivity, PlayerActivity::class.java)
            intent.putExtra("STREAM_URL", selectedChan.streamUrl)
            intent.putExtra("CHANNEL_NAME", selectedChan.name)
            intent.putExtra("PLAYLIST_INDEX", validIndex)
            intent.putExtra("CATEGORY_NAME", category)
            startActivity(intent)
        }
        // The adapter starts empty until the first search runs below.
        recyclerSearchHits?.adapter = adapter

        // Algoritma pencarian utama
        val performSearch = { queryRaw: String ->
            val query = queryRaw.trim().lowercase(Locale.ROOT)
            if (query.isNotEmpty()) {
                // Cocokkan kata kunci pada nama atau grup channel
                val filtered = cachedAllChannels.filter { chan ->
                    val matchesName = chan.name.lowercase(Locale.ROOT).contains(query)
                    // A channel without a group is matched against an empty string, so only its
                    // name can match.
                    val matchesGroup = (chan.groupTitle ?: "").lowercase(Locale.ROOT).contains(query)
                    // Either field matching is enough. The query is trimmed and lowercased, so "
                    // TV " matches "Metro tv".
                    matchesName || matchesGroup
                }.sortedWith(
                    compareByDescending<ChannelItem> {
                        // Beri prioritas lebih tinggi untuk channel yang nama-nya diawali kata kunci pencarian
                        it.name.lowercase(Locale.ROOT).startsWith(query)
                    }.thenBy {
                        // Lalu urutkan berdasarkan panjang nama (nama lebih pendek lebih dulu)
                        it.name.length
                    }
                )
                
                // sortedWith is stable. Names starting with the query come first, then shorter
                // names. For example, for "tv": "Tvx" (starts, 3 chars), "Tv Sport" (starts, 8),
                // "Cinema Tv" (contains, 9). Equal keys keep playlist order.
                currentOutput = filtered
                adapter.updateData(filtered)
            } else {
                // A blank query clears the results instead of listing everything.
                currentOutput = emptyList()
                adapter.updateData(emptyList())
            }
        }

        // Pasang pemantau teks
        etSearchQuery?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke runs a full filter and sort over cachedAllChannels.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Jalankan pencarian awal dengan teks yang sudah ada
        performSearch(etSearchQuery?.text?.toString() ?: "")

        // Called again after the earlier show, once the listeners and initial results are in
        // place.
        dialog.show()
    }

    // Adapter hasil pencarian
    private class SearchResultAdapter(
        private var channels: List<ChannelItem>,
        private val onItemClick: (ChannelItem) -> Unit
    ) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

        /**
         * Swaps in the new list and redraws all rows.
         */
        fun updateData(newChannels: List<ChannelItem>) {
            this.channels = newChannels
            notifyDataSetChanged()
        }

        /**
         * Finds the logo, name and group views once per inflated row.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgLogo: ImageView = view.findViewById(R.id.imgSearchLogo)
            val txtName: TextView = view.findViewById(R.id.txtSearchName)
            val txtGroup: TextView = view.findViewById(R.id.txtSearchGroup)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            return ViewHolder(view)
        }

        /**
         * Binding sets the name and group, loads the logo, and wires the click and focus effect.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = channels[position]
            holder.txtName.text = item.name
            // Channels without a group show "General".
            holder.txtGroup.text = item.groupTitle ?: "General"

            if (!item.logoUrl.isNullOrEmpty()) {
                try {
                    val ctx = holder.itemView.context
                    // Same destroyed-activity guard as the other adapters before calling Glide.
                    if (ctx !is Activity || (!ctx.isFinishing && !ctx.isDestroyed)) {
                        Glide.with(holder.itemView.context)
                            .load(item.logoUrl)
                            .fitCenter() // Tampilkan logo utuh tanpa crop
                            .placeholder(R.drawable.ic_tv)
                            .error(R.drawable.ic_tv)
                            .into(holder.imgLogo)
                    }
                } catch (e: Exception) {
                    holder.imgLogo.setImageResource(R.drawable.ic_tv)
                }
            } else {
                holder.imgLogo.setImageResource(R.drawable.ic_tv)
            }

            // The click only reports the item; the dialog callback decides where it plays.
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }

            // Pasang efek hover 3D di dalam item pencarian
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

        override fun getItemCount(): Int = channels.size
    }

    /**
     * Clears the player list, starts login in a new task and finishes every activity in this task,
     * so back cannot return here.
     */
    private fun openLoginActivity() {
        // Emptied so a later player launch cannot pick up the previous account's list.
        PlaylistDataHolder.playlistItems = emptyList()
        val intent = Intent(this, LoginActivity::class.java)
        // Mencegah tumpukan Activity (Stacking), user tidak bisa kembali ke Main via tombol kembali
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // finishAffinity also finishes activities below this one in the task.
        finishAffinity()
    }

    // Dual Navigation: Kembali ke Panel Depan (Alur Sub-layer), atau Tampilkan Exit Confirmation jika di Dashboard
    @android.annotation.SuppressLint("GestureBackNavigation")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From the dashboard, back asks whether to exit. From any side section, it returns to the
        // dashboard instead.
        if (mainDashboardContainer?.visibility == View.VISIBLE) {
            showExitConfirmationDialog()
        } else {
            // Back from any section (Account, Favorites, History, Settings) to Main Categories Dashboard
            val dash = mainDashboardContainer
            val acc = findViewById<View>(R.id.mainAccountContainer)
            val fav = findViewById<View>(R.id.mainFavoritesContainer)
            val hist = findViewById<View>(R.id.mainHistoryContainer)
            val sett = findViewById<View>(R.id.mainSettingsContainer)

            // Same result as showSection(dashboard), done here because showSection is local to
            // onCreate.
            dash?.visibility = View.VISIBLE
            acc?.visibility = View.GONE
            fav?.visibility = View.GONE
            hist?.visibility = View.GONE
            sett?.visibility = View.GONE
            
            // Memfokuskan kursor navigasi TV kembali ke ikon Beranda (Home Icon)
            val homeIcon = findViewById<View>(R.id.btnNavHome)
            // Focus is requested now and again after the post, once the newly visible views have
            // been laid out.
            homeIcon?.requestFocus()
            homeIcon?.post {
                homeIcon.requestFocus()
            }
        }
    }

    /**
     * Two-button exit confirmation. Yes closes every activity in the task; No only dismisses.
     */
    private fun showExitConfirmationDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_exit_confirm)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnYes = dialog.findViewById<Button>(R.id.btnExitYes)
        val btnNo = dialog.findViewById<Button>(R.id.btnExitNo)

        // Set premium D-Pad focus animations
        val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.translationZ = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.translationZ = 0f
            }
        }
        // One listener object serves both buttons because the effect is the same.
        btnYes?.onFocusChangeListener = focusChangeListener
        btnNo?.onFocusChangeListener = focusChangeListener

        btnYes?.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before finishing, so it does not outlive its activity.
            finishAffinity()
        }
        btnNo?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    // Custom Adapter for Dashboard Top Rated Movies Poster with Star Rating indicator
    internal class PosterAdapter(
        private val items: List<ChannelItem>,
        private val onClick: (ChannelItem) -> Unit
    ) : RecyclerView.Adapter<PosterAdapter.PosterHolder>() {

        /**
         * Holds the poster, rating, title and genre views, found once per inflated card.
         */
        class PosterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgPoster: ImageView = itemView.findViewById(R.id.imgPoster)
            val txtRating: TextView = itemView.findViewById(R.id.textRating)
            val txtTitle: TextView = itemView.findViewById(R.id.textPosterTitle)
            val txtYear: TextView = itemView.findViewById(R.id.textPosterYear)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_card, parent, false)
            return PosterHolder(view)
        }

        /**
         * Binding sets a fixed five-star label, the title and cleaned group, sizes the poster box
         * for the device, loads the image, and wires focus, click and long-press.
         */
        override fun onBindViewHolder(holder: PosterHolder, position: Int) {
            val item = items[position]
            
            // Setel 5 Bintang statis (Visual Label)
            holder.txtRating.text = "⭐⭐⭐⭐⭐"

            // Setel Judul Film
            holder.txtTitle.text = item.name
            // The selected state lets a marquee-ellipsized title scroll.
            holder.txtTitle.isSelected = true

            // Setel Genre dari groupTitle playlist yang sudah dibersihkan
            holder.txtYear.text = item.groupTitle?.cleanGroupTitle() ?: "General"

            // Muat Logo Poster ke Glide dengan tipe FitCenter (phone: 85dp, tv: 125dp)
            val context = holder.itemView.context
            // isTvDevice runs on every bind. A host other than MainActivity is treated as TV.
            val isTv = if (context is MainActivity) context.isTvDevice() else true
            val frameBox = holder.itemView.findViewById<View>(R.id.framePosterBox)
            val heightDp = if (isTv) 125 else 85
            // For example, 85dp at density 2.0 gives a 170px poster box on phones; TV uses 125dp.
            val heightPx = (heightDp * context.resources.displayMetrics.density).toInt()
            frameBox?.layoutParams?.let { it.height = heightPx }

            if (!item.logoUrl.isNullOrEmpty()) {
                try {
                    // Same destroyed-activity guard before Glide; a missing logo or a failed start
                    // shows the movie icon.
                    if (context !is Activity || (!context.isFinishing && !context.isDestroyed)) {
                        Glide.with(context)
                            .load(item.logoUrl)
                            .fitCenter() // Full Poster Coverage Style, mencegah crop sisi
                            .placeholder(R.drawable.ic_movie)
                            .error(R.drawable.ic_movie)
                            .into(holder.imgPoster)
                    }
                } catch (e: Exception) {
                    holder.imgPoster.setImageResource(R.drawable.ic_movie)
                }
            } else {
                holder.imgPoster.setImageResource(R.drawable.ic_movie)
            }

            // Pasang fokus naik & hover animasi D-Pad
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(150).start()
                    v.translationZ = 12f
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.translationZ = 0f
                }
            }

            // Pasang click listener tembak langsung play video
            holder.itemView.setOnClickListener {
                // History is recorded before the click callback opens the player.
                UserPreferencesManager.addHistory(context, item)
                onClick(item)
            }

            // A long-press toggles the favourite and returns true, so the click does not also
            // fire.
            holder.itemView.setOnLongClickListener {
                val added = UserPreferencesManager.toggleFavorite(context, item)
                if (added) {
                    showCustomToast(context, "❤️ '${item.name}' ditambahkan ke Favorit!")
                } else {
                    showCustomToast(context, "💔 '${item.name}' dihapus dari Favorit!")
                }
                true
            }
        }

        /**
         * Fixed at construction; the row is replaced by a new adapter on each full load.
         */
        override fun getItemCount(): Int = items.size
    }
}
