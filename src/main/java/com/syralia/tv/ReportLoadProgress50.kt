/*
 * Same as the 25 helper but reports progress 50.
 */
package com.syralia.tv

suspend fun MainActivity.reportLoadProgress50() = reportLoadProgress(50)
