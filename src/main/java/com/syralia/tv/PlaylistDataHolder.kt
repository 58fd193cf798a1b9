package com.syralia.tv

/**
 * Objek singleton penyimpan daftar saluran yang sudah berhasil di-parse di RAM,
 * agar data dapat dipakai bersama antar-halaman tanpa parsing ulang.
 */
object PlaylistDataHolder {
    /**
     * Starts empty and holds whatever list was last assigned here.
     */
    var playlistItems: List<ChannelItem> = emptyList()
}
