/*
 * Fills the three count labels and the top-rated poster row when the full list has items;
 * otherwise it zeroes the labels and shows a toast. Only allChannels decides the branch.
 */
package com.syralia.tv

suspend fun MainActivity.applyPlaylistCounts(
        allChannels: List<ChannelItem>,
        liveChannels: List<ChannelItem>,
        vodChannels: List<ChannelItem>,
        seriesChannels: List<ChannelItem>,
        top7Items: List<ChannelItem>
) {
    if (allChannels.isNotEmpty()) {
        txtLiveCount.text = "${liveChannels.size} SALURAN"
        txtMoviesCount.text = "${vodChannels.size} JUDUL"
        txtSeriesCount.text = "${seriesChannels.size} SERIAL"
        // A click finds its position with indexOf, which uses equality, so a duplicate item opens
        // at its first index.
        recyclerTopRated.adapter = MainActivity.PosterAdapter(top7Items) { clickedItem ->
            val currentPos = top7Items.indexOf(clickedItem)
            openPlayerWithPlaylist(top7Items, currentPos)
        }
    } else {
        txtLiveCount.text = "0 SALURAN"
        txtMoviesCount.text = "0 JUDUL"
        txtSeriesCount.text = "0 SERIAL"
        showCustomToast("Playlist kosong atau gagal dimuat dari server.")
    }
}
