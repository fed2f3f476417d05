package com.sydafen.app.model

/** Sezona */
data class Season(
        val seasonNumber: Int,
        val episodes: List<Episode> = emptyList()
)
