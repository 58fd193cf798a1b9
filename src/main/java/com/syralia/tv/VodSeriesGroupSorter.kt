package com.syralia.tv

object VodSeriesGroupSorter {

    private val PRIORITY_VOD_SERIES_GROUPS = listOf(
        "UPDATE PEKAN",
        "FILM TERBARU",
        "ACTION",
        "ADVENTURE",
        "ANIMASI",
        "COMEDY",
        "CRIME",
        "DOCUMENTARY",
        "DRAMA",
        "HORROR",
        "MYSTERY",
        "ROMANCE",
        "SCIENCE FICTION",
        "THRILLER",
        "WAR",
        "INDONESIA",
        "INDO HORROR"
    )

    /**
     * Exact matches are checked first so "INDO HORROR" gets 16. A partial match takes the earliest
     * listed entry, so "INDO HORROR 2" gets 9 via "HORROR", and "FILM" gets 1 as a word of
     * "FILM TERBARU".
     */
    fun getGroupPriorityIndex(groupName: String): Int {
        val name = groupName.uppercase().trim()

        // Priority 1: Exact match
        PRIORITY_VOD_SERIES_GROUPS.forEachIndexed { index, priorityName ->
            if (name == priorityName.uppercase()) {
                return index
            }
        }

        // Priority 2: Contains match
        PRIORITY_VOD_SERIES_GROUPS.forEachIndexed { index, priorityName ->
            val pName = priorityName.uppercase()
            if (name.contains(pName) || pName.split(" ").contains(name)) {
                return index
            }
        }

        // Priority 3: Place other groups after listed ones
        return Int.MAX_VALUE
    }

    fun sortVodSeriesGroups(rawGroups: List<String>): List<String> {
        val comparator = compareBy<String> { getGroupPriorityIndex(it) }
        return rawGroups.sortedWith { s1, s2 ->
            val priorityCompare = comparator.compare(s1, s2)
            if (priorityCompare != 0) {
                priorityCompare
            } else {
                // Keep original order inside same priority
                val idx1 = rawGroups.indexOf(s1)
                val idx2 = rawGroups.indexOf(s2)
                idx1.compareTo(idx2)
            }
        }
    }
}
