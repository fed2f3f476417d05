/*
 * Portal answer: license flag plus playlist or server login fields.
 */
package com.sydafen.app.network

data class NovaRemoteDevice(
    val licensed: Boolean,
    val sourceType: String,
    val playlistUrl: String,
    val server: String,
    val username: String,
    val password: String,
)
