/*
 * Holds the settings of a playlist source, either an M3U address or an Xtream server with
 * credentials, and builds Xtream request and stream URLs from them. Every builder joins serverUrl
 * with the percent-encoded username and password, but only xtreamApiUrl checks that the source
 * type is XTREAM.
 */
package com.sydafen.app.model

import android.net.Uri

data class PlaylistConfig(
    val type: SourceType,
    val m3uUrl: String? = null,
    val serverUrl: String? = null,
    val username: String? = null,
    val password: String? = null
) {
    enum class SourceType { M3U, XTREAM }

    // Credentials go into query and path parts, so characters such as & # / ? are percent-encoded.
    private val encodedUsername get() = Uri.encode(username)
    private val encodedPassword get() = Uri.encode(password)

    // ── Xtream Codes URL pomočniki ────────────────────────────────────────────
    fun xtreamApiUrl(action: String, extraParams: String = ""): String {
        // An M3U config fails here with IllegalArgumentException.
        require(type == SourceType.XTREAM) { "xtreamApiUrl je na voljo samo za Xtream vir" }
        val base = "$serverUrl/player_api.php?username=$encodedUsername&password=$encodedPassword"
        // extraParams is appended unchanged, so it must start with & and already be encoded; for
        // example, action get_live_streams with "&category_id=3" ends in
        // "&action=get_live_streams&category_id=3".
        return "$base&action=$action$extraParams"
    }
    fun xtreamLiveStreamUrl(streamId: Int, ext: String = "m3u8"): String =
            "$serverUrl/live/$encodedUsername/$encodedPassword/$streamId.$ext"

    fun xtreamVodStreamUrl(streamId: Int, ext: String): String =
            "$serverUrl/movie/$encodedUsername/$encodedPassword/$streamId.$ext"

    fun xtreamSeriesStreamUrl(episodeId: Int, ext: String): String =
            "$serverUrl/series/$encodedUsername/$encodedPassword/$episodeId.$ext"
    // Catch-up / Timeshift URL
    fun xtreamCatchupUrl(streamId: Int, startDateTime: String, durationMinutes: Int): String =
            "$serverUrl/timeshift/$encodedUsername/$encodedPassword/$durationMinutes/$startDateTime/$streamId.m3u8"
}
