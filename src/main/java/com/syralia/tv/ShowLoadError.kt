/*
 * Zeroes all three count labels and toasts the exception's localized message.
 */
package com.syralia.tv

suspend fun MainActivity.showLoadError(e: Exception) {
    txtLiveCount.text = "0 SALURAN"
    txtMoviesCount.text = "0 JUDUL"
    txtSeriesCount.text = "0 SERIAL"
    showCustomToast("Error: ${e.localizedMessage}")
}
