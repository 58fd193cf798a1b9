/*
 * Turns M3U playlist text into a list of ChannelItem entries. The stream overload reads the whole
 * stream into one string and hands it to the string overload. The string overload walks the lines
 * once, keeping name, logo and group from the latest #EXTINF or #EXTGRP line as running state, and
 * adds a channel whenever a line containing "://" appears. That state is never reset after a
 * channel is added, so a URL with no #EXTINF of its own inherits the previous name, logo and
 * group. Progress is reported between 50 and 95 during the loop and as 100 at the end.
 */
package com.syralia.tv

import java.io.InputStream

object PlaylistParser {

    /**
     * Membaca seluruh isi stream playlist (UTF-8) lalu mem-parse-nya sebagai M3U.
     */
    fun parseM3U(inputStream: InputStream, onProgress: ((Int) -> Unit)? = null): List<ChannelItem> {
        // `use` closes the reader, and with it the stream, after the whole content has been read
        // into memory.
        val content = inputStream.bufferedReader().use { it.readText() }
        return parseM3U(content, onProgress)
    }

    fun parseM3U(content: String, onProgress: ((Int) -> Unit)? = null): List<ChannelItem> {
        val channels = mutableListOf<ChannelItem>()
        // Blank input returns an empty list without calling onProgress, so the final 100 is never
        // reported in this case.
        if (content.isBlank()) return channels

        // Drops a leading byte-order mark so that prefix checks such as "#EXTINF:" still match on
        // the first line.
        val cleanContent = content.removePrefix("\uFEFF").trim()
        // Pisahkan berdasarkan baris (mendukung \n, \r\n, atau \r)
        val lines = cleanContent.split(Regex("\\r?\\n|\\r"))

        // These three hold the metadata of the most recent #EXTINF line and carry over across URL
        // lines until the next #EXTINF replaces them.
        var currentName = ""
        var currentLogo: String? = null
        var currentGroup: String? = null

        // Regex fleksibel untuk menangkap attribute spesifik:
        // Mendukung nilai dengan double quote ("), single quote (') maupun tanpa kutip.
        val logoRegex = Regex("(?:tvg-logo|logo)=(?:\"([^\"]*)\"|'([^']*)'|([^,\\s]+))", RegexOption.IGNORE_CASE)
        // An unquoted group value runs until a comma or a line break, so unlike logo it can
        // contain spaces. Example: group=News Local,Name captures "News Local".
        val groupRegex = Regex("(?:group-title|group-name|group)=(?:\"([^\"]*)\"|'([^']*)'|([^,\\r\\n]+))", RegexOption.IGNORE_CASE)
        // The lookbehind stops "title" from matching inside "group-title". Example: in
        // group-title="A" title="B", this captures B.
        val nameRegex = Regex("(?<![\\w-])(?:tvg-name|title)=(?:\"([^\"]*)\"|'([^']*)'|([^,\\s]+))", RegexOption.IGNORE_CASE)

        val totalLines = lines.size
        var processedLines = 0

        for (line in lines) {
            processedLines++
            if (processedLines % 1000 == 0 && onProgress != null) {
                // Skala progress parsing dari 50% hingga 95%
                val progress = 50 + ((processedLines.toFloat() / totalLines) * 45f).toInt()
                onProgress(progress.coerceIn(50, 95))
            }

            var trimmedLine = line.trim()
            if (trimmedLine.isEmpty()) continue

            // Toleransi kesalahan #EXTINF typo seperti "##EXTINF:-1" -> "#EXTINF:-1"
            if (trimmedLine.startsWith("#")) {
                // Collapses any run of leading '#' into one, so "##EXTINF:-1" becomes
                // "#EXTINF:-1". A header such as "#EXTM3U" still matches no branch and is ignored.
                trimmedLine = "#" + trimmedLine.trimStart('#')
            }

            if (trimmedLine.startsWith("#EXTINF:", ignoreCase = true)) {
                // Ekstrak Logo
                val logoMatch = logoRegex.find(trimmedLine)
                // The first non-empty capture wins, checking double-quoted, then single-quoted,
                // then bare values. An empty value such as tvg-logo="" gives null, which clears
                // any logo from the previous entry.
                currentLogo = logoMatch?.let {
                    val q1 = it.groupValues.getOrNull(1)
                    if (!q1.isNullOrEmpty()) return@let q1
                    val q2 = it.groupValues.getOrNull(2)
                    if (!q2.isNullOrEmpty()) return@let q2
                    val q3 = it.groupValues.getOrNull(3)
                    if (!q3.isNullOrEmpty()) return@let q3
                    null
                }

                // Ekstrak Grup
                val groupMatch = groupRegex.find(trimmedLine)
                // Uses the same capture order as for the logo. A line with no group attribute sets
                // the group to null.
                currentGroup = groupMatch?.let {
                    val g1 = it.groupValues.getOrNull(1)
                    if (!g1.isNullOrEmpty()) return@let g1
                    val g2 = it.groupValues.getOrNull(2)
                    if (!g2.isNullOrEmpty()) return@let g2
                    val g3 = it.groupValues.getOrNull(3)
                    if (!g3.isNullOrEmpty()) return@let g3
                    null
                }?.trim()

                // Ekstrak Nama (umumnya terletak di akhir setelah tanda koma)
                val lastCommaIdx = trimmedLine.lastIndexOf(',')
                // Example: #EXTINF:-1 tvg-logo="a.png",News 24 gives "News 24". If there is no
                // comma, or the line ends with one, the tvg-name or title attribute is used
                // instead, or else "".
                val nameStr = if (lastCommaIdx != -1 && lastCommaIdx < trimmedLine.length - 1) {
                    trimmedLine.substring(lastCommaIdx + 1).trim()
                } else {
                    // Fallback: jika koma hilang, cari parameter 'tvg-name' atau 'title'
                    val nameMatch = nameRegex.find(trimmedLine)
                    nameMatch?.let {
                        val n1 = it.groupValues.getOrNull(1)
                        if (!n1.isNullOrEmpty()) return@let n1
                        val n2 = it.groupValues.getOrNull(2)
                        if (!n2.isNullOrEmpty()) return@let n2
                        val n3 = it.groupValues.getOrNull(3)
                        if (!n3.isNullOrEmpty()) return@let n3
                        null
                    }?.trim() ?: ""
                }

                // Bersihkan sisa pembungkus kutip keliru di akhir nama saluran
                currentName = nameStr.removePrefix("\"").removeSuffix("\"").removePrefix("'").removeSuffix("'").trim()
            } else if (trimmedLine.startsWith("#EXTGRP:", ignoreCase = true)) {
                // Takes everything after the first colon. An empty #EXTGRP leaves the group from
                // #EXTINF unchanged, while a non-empty one overrides it until the next #EXTINF.
                val customGroup = trimmedLine.substringAfter(":").trim()
                if (customGroup.isNotEmpty()) {
                    currentGroup = customGroup
                }
            } else if (!trimmedLine.startsWith("#")) {
                // Merupakan URL Stream (bisa http, https, rtmp, rtsp, udp, mms, dll)
                var streamUrl = trimmedLine
                
                // Pembersihan karakter kutipan jika ada sisa pembungkus URL
                streamUrl = streamUrl.removePrefix("\"").removeSuffix("\"")
                                     .removePrefix("'").removeSuffix("'")
                                     .trim()

                // A URL reduced to nothing by quote stripping is dropped without using up the
                // pending metadata.
                if (streamUrl.isNotEmpty()) {
                    // Cek apakah string ini mengandung protokol jaringan stream agar valid
                    val isValidProtocol = streamUrl.startsWith("http://", ignoreCase = true) ||
                            streamUrl.startsWith("https://", ignoreCase = true) ||
                            streamUrl.startsWith("rtmp://", ignoreCase = true) ||
                            streamUrl.startsWith("rtsp://", ignoreCase = true) ||
                            streamUrl.startsWith("udp://", ignoreCase = true) ||
                            streamUrl.startsWith("mms://", ignoreCase = true) ||
                            streamUrl.contains("://")

                    // Any line containing "://" anywhere is accepted, and this covers every scheme
                    // listed above. Lines without it are skipped silently.
                    if (isValidProtocol) {
                        // Beri nama cadangan jika metadata nama kosong
                        val channelName = if (currentName.isNotEmpty()) currentName else "Saluran ${channels.size + 1}"
                        // A null, empty or whitespace-only group maps to "LAINNYA".
                        val channelGroup = if (!currentGroup.isNullOrBlank()) currentGroup else "LAINNYA"

                        // Arguments are passed by position in the order name, logo, group, URL.
                        channels.add(
                            ChannelItem(
                                channelName,
                                currentLogo,
                                channelGroup,
                                streamUrl
                            )
                        )
                    }
                }
            }
        }

        onProgress?.invoke(100)
        return channels
    }
}
