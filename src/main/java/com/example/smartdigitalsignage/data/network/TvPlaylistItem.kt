/*
 * One playlist entry, with a screen id that may be null, a position and a duration in seconds.
 */
package com.example.smartdigitalsignage.data.network

data class TvPlaylistItem(
    val id: String,
    val screenId: String?,
    val position: Int,
    val durationSeconds: Int,
)
