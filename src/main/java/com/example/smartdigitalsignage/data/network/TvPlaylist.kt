/*
 * Holds a playlist's id, name and list of items as an immutable value.
 */
package com.example.smartdigitalsignage.data.network

data class TvPlaylist(
    val id: String,
    val name: String,
    val items: List<TvPlaylistItem>,
)
