package com.sydafen.app.model

data class PlaylistConfig(
    val type: SourceType,
    val m3uUrl: String? = null,
    val serverUrl: String? = null,
    val username: String? = null,
    val password: String? = null
) {
    enum class SourceType { M3U, XTREAM }

    // ── Xtream Codes URL pomočniki ────────────────────────────────────────────
    fun xtreamApiUrl(action: String, extraParams: String = ""): String {
        // Only this builder checks the source type; the stream URL builders below do not.
        require(type == SourceType.XTREAM) { "xtreamApiUrl je na voljo samo za Xtream vir" }
        // extraParams is appended as-is, so it must start with "&", e.g. "&category_id=5".
        val base = "$serverUrl/player_api.php?username=$username&password=$password"
        return "$base&action=$action$extraParams"
    }
    fun xtreamLiveStreamUrl(streamId: Int, ext: String = "m3u8"): String =
            "$serverUrl/live/$username/$password/$streamId.$ext"

    fun xtreamVodStreamUrl(streamId: Int, ext: String): String =
            "$serverUrl/movie/$username/$password/$streamId.$ext"

    fun xtreamSeriesStreamUrl(episodeId: Int, ext: String): String =
            "$serverUrl/series/$username/$password/$episodeId.$ext"
    // Catch-up / Timeshift URL
    fun xtreamCatchupUrl(streamId: Int, startDateTime: String, durationMinutes: Int): String =
            "$serverUrl/timeshift/$username/$password/$durationMinutes/$startDateTime/$streamId.m3u8"
}
