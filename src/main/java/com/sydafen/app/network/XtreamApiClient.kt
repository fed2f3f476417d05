/*
 * Fetches account status, category lists, live channels, short EPG listings, movies, series and
 * season episode lists from an Xtream-style player API, and maps the JSON replies into the app's
 * model objects. Every public method builds its URL through the PlaylistConfig, passes it to the
 * shared get helper, and parses the returned text with org.json. Playback URLs for channels,
 * movies and episodes are also built by the config from each item's id and extension. Failed HTTP
 * calls, empty bodies and malformed JSON all surface as exceptions to the caller.
 */
package com.sydafen.app.network

import android.util.Base64
import com.sydafen.app.model.Category
import com.sydafen.app.model.Channel
import com.sydafen.app.model.EpgEntry
import com.sydafen.app.model.Episode
import com.sydafen.app.model.Movie
import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.model.Season
import com.sydafen.app.model.Series
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class XtreamApiClient(private val config: PlaylistConfig) {

    /**
     * One client is shared by all requests of this instance, so connection pooling and these
     * timeouts apply to every call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Runs the blocking OkHttp call on the IO dispatcher so callers can invoke it from the main
     * thread. It returns the whole body as text and throws on a non-2xx status or a null body.
     */
    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        // The use block closes the response on every path, including the two throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Napaka strežnika: ${response.code}")
            return@withContext response.body?.string() ?: throw Exception("Prazen odgovor strežnika")
        }
    }

    suspend fun authenticate(): Boolean {
        // The bare player_api URL (no action) returns the account's user_info
        val url = config.xtreamApiUrl("").removeSuffix("&action=")
        val response = get(url)
        val json = JSONObject(response)
        // The check is true only when user_info exists and its auth value reads as "1"; a missing
        // object gives null, which yields false.
        return json.optJSONObject("user_info")?.optString("auth") == "1"
    }

    suspend fun getLiveCategories(): List<Category> {
        val response = get(config.xtreamApiUrl("get_live_categories"))
        return parseCategories(response)
    }

    suspend fun getVodCategories(): List<Category> {
        val response = get(config.xtreamApiUrl("get_vod_categories"))
        return parseCategories(response)
    }

    suspend fun getSeriesCategories(): List<Category> {
        val response = get(config.xtreamApiUrl("get_series_categories"))
        return parseCategories(response)
    }

    /**
     * The reply must be a top-level JSON array, or JSONArray throws. Missing keys become empty
     * strings, so [{"category_id":"5"}] gives Category("5", "").
     */
    private fun parseCategories(json: String): List<Category> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            Category(id = obj.optString("category_id"), name = obj.optString("category_name"))
        }
    }

    suspend fun getLiveStreams(categoryId: String? = null): List<Channel> {
        // A null categoryId sends no filter, so the server's full list is requested; getVodStreams
        // and getSeriesList follow the same pattern.
        val url = config.xtreamApiUrl("get_live_streams", if (categoryId != null) "&category_id=$categoryId" else "")
        val array = JSONArray(get(url))
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            // A missing stream_id yields 0, and that 0 is still used to build the stream URL.
            val streamId = obj.optInt("stream_id")
            Channel(
                streamId = streamId,
                name = obj.optString("name"),
                logoUrl = obj.optString("stream_icon", null),
                category = obj.optString("category_id"),
                streamUrl = config.xtreamLiveStreamUrl(streamId, "m3u8"),
                hasCatchup = obj.optString("tv_archive", "0") == "1",
                catchupDays = obj.optInt("tv_archive_duration", 0)
            )
        }
    }

    suspend fun getShortEpg(streamId: Int, limit: Int = 20): List<EpgEntry> {
        val url = config.xtreamApiUrl("get_short_epg", "&stream_id=$streamId&limit=$limit")
        val json = JSONObject(get(url))
        // A reply without epg_listings gives an empty list instead of an error.
        val array = json.optJSONArray("epg_listings") ?: return emptyList()
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            EpgEntry(
                title = decodeBase64Safe(obj.optString("title")),
                description = decodeBase64Safe(obj.optString("description")),
                startTimestamp = obj.optLong("start_timestamp"),
                endTimestamp = obj.optLong("stop_timestamp")
            )
        }
    }

    // EPG text is Base64-encoded; falls back to the raw value if decoding fails
    private fun decodeBase64Safe(value: String): String {
        return try {
            // Invalid Base64 makes decode throw, so the catch returns the text as it arrived.
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Exception) { value }
    }

    suspend fun getVodStreams(categoryId: String? = null): List<Movie> {
        val url = config.xtreamApiUrl("get_vod_streams", if (categoryId != null) "&category_id=$categoryId" else "")
        val array = JSONArray(get(url))
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            val streamId = obj.optInt("stream_id")
            // The mp4 fallback applies only when the key is absent; an empty value is passed on as
            // is.
            val ext = obj.optString("container_extension", "mp4")
            Movie(
                streamId = streamId,
                name = obj.optString("name"),
                posterUrl = obj.optString("stream_icon", null),
                category = obj.optString("category_id"),
                streamUrl = config.xtreamVodStreamUrl(streamId, ext),
                year = obj.optString("year", null),
                rating = obj.optString("rating", null)
            )
        }
    }

    suspend fun getSeriesList(categoryId: String? = null): List<Series> {
        val url = config.xtreamApiUrl("get_series", if (categoryId != null) "&category_id=$categoryId" else "")
        val array = JSONArray(get(url))
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            Series(
                seriesId = obj.optInt("series_id"),
                name = obj.optString("name"),
                posterUrl = obj.optString("cover", null),
                category = obj.optString("category_id"),
                plot = obj.optString("plot", null)
            )
        }
    }

    suspend fun getSeriesInfo(seriesId: Int): List<Season> {
        val url = config.xtreamApiUrl("get_series_info", "&series_id=$seriesId")
        val json = JSONObject(get(url))
        // A series with no episodes object returns no seasons.
        val episodesObj = json.optJSONObject("episodes") ?: return emptyList()
        val seasons = mutableListOf<Season>()
        // Keys of "episodes" are season numbers, each mapping to an array of episodes
        val keys = episodesObj.keys()
        while (keys.hasNext()) {
            val seasonKey = keys.next()
            // getJSONArray throws if a season key maps to something other than an array, which
            // aborts the whole call.
            val episodesArray = episodesObj.getJSONArray(seasonKey)
            val episodes = (0 until episodesArray.length()).map { j ->
                val ep = episodesArray.getJSONObject(j)
                val epId = ep.optInt("id")
                // A missing info object or a missing extension both fall back to mp4.
                val ext = ep.optJSONObject("info")?.optString("container_extension", "mp4") ?: "mp4"
                Episode(
                    episodeId = epId,
                    title = ep.optString("title"),
                    episodeNumber = ep.optInt("episode_num"),
                    streamUrl = config.xtreamSeriesStreamUrl(epId, ext)
                )
            }
            // A non-numeric season key becomes season 0, so it sorts ahead of the numbered
            // seasons.
            seasons.add(Season(seasonNumber = seasonKey.toIntOrNull() ?: 0, episodes = episodes))
        }
        // Key order of a JSONObject is not guaranteed, so seasons are sorted here; keys "2" and
        // "1" come out as seasons 1 then 2.
        return seasons.sortedBy { it.seasonNumber }
    }
}
