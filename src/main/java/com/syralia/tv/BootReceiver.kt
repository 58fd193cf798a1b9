package com.syralia.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the app after boot when the user turned auto-start on in the settings.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && UserPreferencesManager.isAutoStartEnabled(context)) {
            context.startActivity(Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
