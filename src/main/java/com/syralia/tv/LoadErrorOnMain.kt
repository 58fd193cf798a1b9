package com.syralia.tv

import android.view.View

/**
 * The fetch or the parse threw: the progress bar goes away and the error's message is shown.
 */
internal fun loadErrorOnMain(activity: ChannelListActivity, e: Exception) {
    activity.progressBar.visibility = View.GONE
    showCustomToast(activity, "Error: ${e.localizedMessage}")
}
