/*
 * Keeps the playlist login, a portal-activation flag and per-type favorite IDs in one private
 * SharedPreferences file. Each save method writes a type marker with its own keys, and loadConfig
 * uses that marker to pick which keys must be present; isLoggedIn is just whether that load
 * succeeds. Favorites are stored as string sets and read back as Int sets on every call.
 */
package com.sydafen.app.data

import android.content.Context
import android.content.SharedPreferences
import com.sydafen.app.model.PlaylistConfig

class PrefsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Save Xtream server credentials */
    fun saveXtream(server: String, username: String, password: String) {
        // The type marker goes in the same edit as the credentials, so loadConfig takes the Xtream
        // branch; keys left from an earlier M3U save stay but are ignored.
        prefs.edit()
            .putString(KEY_TYPE,     "XTREAM")
            .putString(KEY_SERVER,   server)
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    /** Save a direct M3U URL */
    fun saveM3u(url: String) {
        prefs.edit()
            .putString(KEY_TYPE,    "M3U")
            .putString(KEY_M3U_URL, url)
            .apply()
    }

    /** Returns the saved PlaylistConfig, or null if none or incomplete */
    fun loadConfig(): PlaylistConfig? {
        // No marker means nothing was saved or clear ran, so the result is null.
        val type = prefs.getString(KEY_TYPE, null) ?: return null
        return when (PlaylistConfig.SourceType.valueOf(type)) {
            PlaylistConfig.SourceType.M3U -> {
                val url = prefs.getString(KEY_M3U_URL, null) ?: return null
                PlaylistConfig(type = PlaylistConfig.SourceType.M3U, m3uUrl = url)
            }
            PlaylistConfig.SourceType.XTREAM -> {
                // Any one missing credential makes the whole result null, which isLoggedIn reports
                // as logged out.
                val server   = prefs.getString(KEY_SERVER,   null) ?: return null
                val username = prefs.getString(KEY_USERNAME, null) ?: return null
                val password = prefs.getString(KEY_PASSWORD, null) ?: return null
                PlaylistConfig(
                    type     = PlaylistConfig.SourceType.XTREAM,
                    serverUrl = server,
                    username = username,
                    password = password
                )
            }
        }
    }

    /**
     * Removes every key in the file, including favorites and the portal flag.
     */
    fun clear() = prefs.edit().clear().apply()

    fun isLoggedIn(): Boolean = loadConfig() != null

    /** Stores whether the portal was activated */
    fun savePortalActivation(active: Boolean) =
        prefs.edit().putBoolean(KEY_PORTAL_ACTIVATED, active).apply()

    fun wasPortalActivated(): Boolean =
        prefs.getBoolean(KEY_PORTAL_ACTIVATED, false)

    fun getFavorites(type: String): Set<Int> {
        // Stored strings that don't parse as Int are dropped; a missing set gives an empty set.
        return prefs.getStringSet(favKey(type), emptySet())
            ?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    }

    fun toggleFavorite(type: String, id: Int) {
        val current = getFavorites(type).toMutableSet()
        // add returns false when the ID is already present, so one call flips membership: {3}
        // toggled with 3 becomes {}, with 5 becomes {3, 5}.
        if (!current.add(id)) current.remove(id)
        prefs.edit().putStringSet(favKey(type), current.map { it.toString() }.toSet()).apply()
    }

    fun isFavorite(type: String, id: Int): Boolean = getFavorites(type).contains(id)

    /**
     * For example, FAV_TYPE_LIVE maps to the key favorites_live.
     */
    private fun favKey(type: String) = "favorites_$type"

    companion object {
        private const val PREFS_NAME           = "sydafen_prefs"
        private const val KEY_TYPE             = "auth_type"
        private const val KEY_SERVER           = "xtream_server"
        private const val KEY_USERNAME         = "xtream_username"
        private const val KEY_PASSWORD         = "xtream_password"
        private const val KEY_M3U_URL          = "m3u_url"
        private const val KEY_PORTAL_ACTIVATED = "portal_activated"
        const val FAV_TYPE_LIVE   = "live"
        const val FAV_TYPE_MOVIE  = "movie"
        const val FAV_TYPE_SERIES = "series"
    }
}
