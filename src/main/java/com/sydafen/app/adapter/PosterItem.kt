package com.sydafen.app.adapter

/** What a poster cell shows: a movie or a series, by its id. */
data class PosterItem(
    val id: Int,
    val title: String,
    val posterUrl: String?
)
