/*
 * Puts names whose lowercased form starts with q first by comparing o2 before o1; q is used as
 * given.
 */
package com.syralia.tv

import java.util.Comparator

class StartsWithDescendingComparator(private val q: String) : Comparator<ChannelItem> {
    override fun compare(o1: ChannelItem, o2: ChannelItem): Int =
        compareValues(o2.name.lowercase().startsWith(q), o1.name.lowercase().startsWith(q))
}
