/*
 * Holds one live stream's display data, playback URL and catch-up availability.
 */
package com.sydafen.app.model

data class Channel(
    val streamId: Int,
    val name: String,
    val logoUrl: String?,
    val category: String,
    val streamUrl: String,
    val hasCatchup: Boolean = false,
    val catchupDays: Int = 0
)
