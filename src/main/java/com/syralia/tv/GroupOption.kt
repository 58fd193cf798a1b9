package com.syralia.tv

/**
 * One row of the pick dialog: the group it belongs to and the text shown.
 */
data class GroupOption(
    val groupTitle: String,
    val label: String
)
