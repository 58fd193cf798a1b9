/*
 * Uses the base comparator first and breaks only its ties by lowercased name, so
 * StartsWithDescendingComparator's matches come out alphabetical.
 */
package com.syralia.tv

import java.util.Comparator

class ThenByNameComparator(private val base: Comparator<ChannelItem>) : Comparator<ChannelItem> {
    override fun compare(o1: ChannelItem, o2: ChannelItem): Int {
        val comparison = base.compare(o1, o2)
        return if (comparison != 0) comparison else 
            compareValues(o1.name.lowercase(), o2.name.lowercase())
    }
}
