/*
 * Zeroes the count labels like showLoadError, but toasts a fixed message.
 */
package com.syralia.tv

suspend fun MainActivity.showLoadFailure() {
    txtLiveCount.text = "0 SALURAN"
    txtMoviesCount.text = "0 JUDUL"
    txtSeriesCount.text = "0 SERIAL"
    showCustomToast("Gagal memuat playlist dari server.")
}
