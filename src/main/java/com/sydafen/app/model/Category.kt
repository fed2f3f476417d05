package com.sydafen.app.model

/** Kategorija vsebine; za M3U vir sta id in name enaka (naziv skupine). */
data class Category(
    val id: String,
    val name: String
)
