/*
 * Hashes the Android ID into a stable identity and asks the portal for its playlist settings.
 * Callers pass the result of identity() to load(), which sends it in a blocking HTTP GET and maps
 * the JSON reply into a NovaRemoteDevice.
 */
package com.sydafen.app.network

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

object PortalClient {
    private const val ENDPOINT = "https://player.portal.example/api/playlists"
    /** JVM system property that points the portal at another address, e.g. a local stand-in. */
    const val ENDPOINT_PROPERTY = "sydafen.portal.endpoint"

    // Derives a MAC-style id and a short key from the SHA-256 of the Android ID.
    fun identity(context: Context): NovaDeviceIdentity {
        // A null Android ID falls back to a fixed string, which is the same for every such device.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "SYDAFEN"
        val digest = MessageDigest.getInstance("SHA-256").digest("SYDAFEN:$androidId".toByteArray())
        val hex = digest.joinToString("") { "%02X".format(it) }
        // The first 12 hex characters become six colon-joined pairs such as AB:CD:EF:01:23:45, and
        // the last six form the key.
        return NovaDeviceIdentity(hex.take(12).chunked(2).joinToString(":"), hex.takeLast(6))
    }

    @Throws(IOException::class, JSONException::class)
    fun load(identity: NovaDeviceIdentity): NovaRemoteDevice {
        val query = "?mac=${URLEncoder.encode(identity.mac, "UTF-8")}&key=${URLEncoder.encode(identity.key, "UTF-8")}&player=sydafen"
        // When the property is set, it replaces the default address, and the query is appended to
        // either one.
        val connection = (URL(System.getProperty(ENDPOINT_PROPERTY, ENDPOINT) + query).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // A 404 gives an unlicensed result with empty fields instead of an error.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return NovaRemoteDevice(false, "", "", "", "", "")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Portal returned ${connection.responseCode}")
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return NovaRemoteDevice(
                licensed = json.optInt("licensed") == 1,
                sourceType = json.optString("source_type"),
                playlistUrl = json.optString("playlist_url"),
                server = json.optString("xtream_server"),
                username = json.optString("xtream_username"),
                password = json.optString("xtream_password"),
            )
        } finally {
            // This runs on every exit, including the early return and any thrown error.
            connection.disconnect()
        }
    }
}
