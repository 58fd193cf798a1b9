/*
 * Passes the progress value straight to updateLoadingProgress without clamping or checking it.
 */
package com.syralia.tv

suspend fun MainActivity.reportLoadProgress(progress: Int) {
    updateLoadingProgress(progress)
}
