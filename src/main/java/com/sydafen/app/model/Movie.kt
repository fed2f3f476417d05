/*
 * Holds one movie's display data, playback URL, and optional year and rating.
 */
package com.sydafen.app.model

data class Movie(
    val streamId: Int,
    val name: String,
    val posterUrl: String?,
    val category: String,
    val streamUrl: String,
    val year: String? = null,
    val rating: String? = null
)
