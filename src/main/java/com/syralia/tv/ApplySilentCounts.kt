/*
 * Updates only the three count labels, with no toast or poster row, and only while the activity is
 * neither finishing nor destroyed.
 */
package com.syralia.tv

suspend fun MainActivity.applySilentCounts(
        liveChannels: List<ChannelItem>,
        vodChannels: List<ChannelItem>,
        seriesChannels: List<ChannelItem>
) {
    if (!isFinishing && !isDestroyed) {
        // Count views that are not bound yet are skipped
        try {
            txtLiveCount.text = "${liveChannels.size} SALURAN"
        } catch (ignored: UninitializedPropertyAccessException) {
        }
        // Each label has its own try, so an unbound earlier label does not stop the later ones.
        try {
            txtMoviesCount.text = "${vodChannels.size} JUDUL"
        } catch (ignored: UninitializedPropertyAccessException) {
        }
        try {
            txtSeriesCount.text = "${seriesChannels.size} SERIAL"
        } catch (ignored: UninitializedPropertyAccessException) {
        }
    }
}
