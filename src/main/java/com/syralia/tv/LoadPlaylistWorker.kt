/*
 * Filters a master channel list by category or search query, derives the sidebar's group names,
 * then switches to Dispatchers.Main to store the results on the activity and refresh the views. A
 * normal load shows a toast on an empty search and focuses the selected group. A silent update
 * instead puts focus back on whichever row held it before.
 */
package com.syralia.tv

import android.view.View
import com.syralia.tv.ChannelListActivity.GroupSidebarAdapter
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChannelListActivity.loadPlaylistWorker(
    category: String,
    masterChannels: List<ChannelItem>,
    isSilentUpdate: Boolean
) {
    // 1. Filter kategori saluran
    val filtered = if (category == "SEARCH") {
        // A missing SEARCH_QUERY extra becomes an empty query, which every lowercased name
        // contains, so the search keeps every channel.
        val query = intent.getStringExtra("SEARCH_QUERY") ?: ""
        val q = query.lowercase()
        masterChannels.filter { ch ->
            (ch.name.lowercase().contains(q)) || (ch.groupTitle ?: "").lowercase().contains(q)
        }
    } else {
        filterChannelsByCategory(masterChannels, category)
    }

    // 2. Proses grup
    var groups = filtered.mapNotNull { it.groupTitle }
        .filter { it.isNotBlank() }
        .distinct()

    // Sortir grup VOD atau Series
    if (category == "MOVIES" || category == "SERIES") {
        groups = VodSeriesGroupSorter.sortVodSeriesGroups(groups)
    }

    val list = groups.toMutableList()
    // MY FAVORITES is put at index 0 for non-search views, so real groups start at index 1.
    if (category != "SEARCH") list.add(0, "MY FAVORITES")

    // 3. Eksekusi update antarmuka ke Main thread (Dispatchers.Main)
    withContext(Dispatchers.Main) {
        categoryChannels = filtered
        groupsList = list

        // Pertahankan grup yang dipilih sebelumnya atau gunakan default grup pertama
        val currentGroup = selectedGroup
        // The previous selection survives only while the new group list still contains it.
        if (currentGroup.isNotEmpty() && groupsList.contains(currentGroup)) {
            selectedGroup = currentGroup
        } else {
            // For [MY FAVORITES, News, Sports] this picks News. With only MY FAVORITES it falls
            // back to index 0. A search starts with nothing selected.
            selectedGroup = if (category != "SEARCH") (groupsList.getOrNull(1) ?: groupsList.firstOrNull() ?: "") else ""
        }

        progressBar.visibility = View.GONE

        if (categoryChannels.isEmpty() && category == "SEARCH") {
            recyclerView.visibility = View.GONE
            txtGroupCount.text = "0 Groups"
            val cleanTitle = when (category) {
                "MOVIES" -> "DAFTAR VOD"
                "SERIES" -> "DAFTAR SERIES"
                else -> "DAFTAR SALURAN"
            }
            txtActiveGroupName.text = getCategoryDisplayTitle(category).ifEmpty { cleanTitle }
            txtActiveChannelCount.text = "0"
            if (!isSilentUpdate) {
                showCustomToast(this@loadPlaylistWorker, "Tidak ada saluran/konten ditemukan.", Toast.LENGTH_LONG)
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            txtGroupCount.text = "${groupsList.size} Groups"

            // Adapter positions of the focused rows are read before re-binding, so a silent update
            // can refocus them later. -1 means no focused row.
            val prevFocusedPos = if (recyclerView.hasFocus()) {
                val focused = recyclerView.findFocus()
                if (focused != null) {
                    val vh = recyclerView.findContainingViewHolder(focused)
                    vh?.bindingAdapterPosition ?: -1
                } else -1
            } else -1

            val prevSidebarPos = if (recyclerGroups.hasFocus()) {
                val focused = recyclerGroups.findFocus()
                if (focused != null) {
                    val vh = recyclerGroups.findContainingViewHolder(focused)
                    vh?.bindingAdapterPosition ?: -1
                } else -1
            } else -1

            updateTitleAndChannelList(category)

            // The adapter is built once and later refreshed in place through updateData.
            if (groupSidebarAdapter == null) {
                groupSidebarAdapter = GroupSidebarAdapter(groupsList, selectedGroup) { groupTitle ->
                    selectedGroup = groupTitle
                    updateTitleAndChannelList(category)
                }
                recyclerGroups.adapter = groupSidebarAdapter
            } else {
                groupSidebarAdapter?.updateData(groupsList, selectedGroup)
            }

            if (!isSilentUpdate) {
                recyclerGroups.postDelayed({
                    focusActiveSelectedGroup()
                }, 80)
            } else {
                // Focus is restored in a posted task and skipped once the activity is finishing or
                // destroyed. Channel-list focus wins over sidebar focus, and a position with no
                // bound holder is ignored.
                if (prevFocusedPos >= 0) {
                    recyclerView.post {
                        if (!isDestroyed && !isFinishing) {
                            val vh = recyclerView.findViewHolderForAdapterPosition(prevFocusedPos)
                            vh?.itemView?.requestFocus()
                        }
                    }
                } else if (prevSidebarPos >= 0) {
                    recyclerGroups.post {
                        if (!isDestroyed && !isFinishing) {
                            val vh = recyclerGroups.findViewHolderForAdapterPosition(prevSidebarPos)
                            vh?.itemView?.requestFocus()
                        }
                    }
                }
            }
        }
    }
}
