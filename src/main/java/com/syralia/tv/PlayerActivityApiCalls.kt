/*
 * Each method passes its arguments unchanged to one platform member; the cutout setter only
 * changes the given params object and returns nothing.
 */
package com.syralia.tv

import android.view.WindowManager

// Out-of-line calls to platform APIs used by PlayerActivity
object PlayerActivityApiCalls {
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun enterPictureInPictureMode(activity: PlayerActivity) {
        activity.enterPictureInPictureMode()
    }
}
