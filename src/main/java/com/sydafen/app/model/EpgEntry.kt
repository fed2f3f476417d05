/*
 * Holds one programme-guide slot's title, description, and start and end timestamps.
 */
package com.sydafen.app.model

data class EpgEntry(
    val title: String,
    val description: String,
    val startTimestamp: Long,
    val endTimestamp: Long
)
