/*
 * Describes a screen by id and name; its thumbnail URL and update time may be null.
 */
package com.example.smartdigitalsignage.data.network

data class TvScreenItem(
    val id: String,
    val name: String,
    val thumbnailUrl: String?,
    val updatedAt: String?,
)
