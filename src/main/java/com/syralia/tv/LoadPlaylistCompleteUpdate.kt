/*
 * Finishes a playlist load on the activity. An empty search result gets an empty state, a toast
 * and the account dialog; otherwise the list is shown, the group sidebar adapter is rebuilt and
 * focus moves to the selected group.
 */
package com.syralia.tv

import android.view.View
import com.syralia.tv.ChannelListActivity.GroupSidebarAdapter
import android.widget.Toast

internal fun ChannelListActivity.loadPlaylistCompleteUpdate(category: String) {
        progressBar.visibility = View.GONE
        // Only an empty search result gets the empty state. An empty non-search category still
        // takes the else branch and shows the list.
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
            showCustomToast(this, "Tidak ada saluran/konten ditemukan.", Toast.LENGTH_LONG)
            showAccountInfoDialog(expDate)
        } else {
            recyclerView.visibility = View.VISIBLE
            txtGroupCount.text = "${groupsList.size} Groups"
            updateTitleAndChannelList(category)
            // A new adapter is built on each call. Clicking a group stores it in selectedGroup and
            // re-renders the channel list for the same category.
            groupSidebarAdapter = GroupSidebarAdapter(groupsList, selectedGroup) { groupTitle ->
                selectedGroup = groupTitle
                updateTitleAndChannelList(category)
            }
            recyclerGroups.adapter = groupSidebarAdapter
            recyclerGroups.postDelayed({
                focusActiveSelectedGroup()
            }, 100)
        }
    }
