/*
 * Fixed-step shortcut that reports progress 25 through reportLoadProgress.
 */
package com.syralia.tv

suspend fun MainActivity.reportLoadProgress25() = reportLoadProgress(25)
