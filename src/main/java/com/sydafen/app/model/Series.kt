package com.sydafen.app.model

/** Struktura serije */
data class Series(
    val seriesId: Int,
    val name: String,
    val posterUrl: String?,
    val category: String,
    val plot: String? = null,
    val seasons: List<Season> = emptyList()
)
