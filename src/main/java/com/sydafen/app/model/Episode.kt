/*
 * Holds one episode's ID, title, episode number and playback URL.
 */
package com.sydafen.app.model

data class Episode(
    val episodeId: Int,
    val title: String,
    val episodeNumber: Int,
    val streamUrl: String
)
