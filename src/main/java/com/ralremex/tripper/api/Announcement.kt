package com.ralremex.tripper.api

/**
 * id is remembered once the user dismisses the announcement, so it is not shown again.
 */
data class Announcement(
    val id: String,
    val title: String,
    val message: String
)
