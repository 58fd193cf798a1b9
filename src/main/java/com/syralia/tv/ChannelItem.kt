/*
 * Holds one channel's name, stream URL, and optional nullable logo and group.
 */
package com.syralia.tv

data class ChannelItem(
    val name: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val streamUrl: String
)
