package com.syralia.tv

import android.view.View

/**
 * The server gave no valid M3U: the progress bar goes away and the user is told.
 */
internal fun invalidPlaylistOnMain(activity: ChannelListActivity) {
    activity.progressBar.visibility = View.GONE
    showCustomToast(activity, "Gagal memuat playlist dari server.")
}
