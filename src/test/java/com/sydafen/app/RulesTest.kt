/*
 * Checks the parsing and URL rules directly, with no activity: M3UParser against a served playlist
 * and XtreamApiClient against a served EPG reply. runBlocking runs the suspending calls in line,
 * and each server is shut down in finally even when the call throws.
 */
package com.sydafen.app

import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.network.M3UParser
import com.sydafen.app.network.XtreamApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the browsing jobs rest on: M3U split and attributes, EPG text, the Xtream-only guard. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun m3uEntriesSplitIntoLiveMoviesAndSeriesWithAttributesResetPerEntry() = runBlocking {
        // The first entry has a logo and a group containing a comma, the second has no attributes
        // at all, and the third's title carries an SxxEyy tag.
        val server = mockServer(mapOf("/list.m3u" to { _ -> """#EXTM3U
            #EXTINF:-1 tvg-logo="http://img/1.png" group-title="VOD, Filmi",Film, drugi del
            http://s/movie.mp4
            #EXTINF:-1,Kanal brez skupine
            http://s/live.ts
            #EXTINF:-1 group-title="Mix",Zgodba S02E05 Finale
            http://s/ep.mp4
            """.trimIndent() }))
        val result = try { M3UParser().fetchAndParse(server.url("/list.m3u").toString()) } finally { server.shutdown() }

        // Commas inside the quoted group-title and inside the title both survive into the parsed
        // fields.
        assertEquals(listOf("Film, drugi del"), result.movies.map { it.name })
        assertEquals("VOD, Filmi", result.movies.single().category)
        assertEquals("http://img/1.png", result.movies.single().posterUrl)
        val live = result.liveChannels.single()
        assertEquals("Kanal brez skupine", live.name)
        // An entry without group-title falls back to Splošno, and its logo stays null instead of
        // inheriting the first entry's.
        assertEquals("Splošno", live.category)
        assertNull(live.logoUrl)
        // A series is keyed by the name before its SxxEyy tag, while the episode keeps the full
        // title.
        assertEquals(listOf("Zgodba"), result.seriesGrouped.keys.toList())
        assertEquals("Zgodba S02E05 Finale", result.seriesGrouped.getValue("Zgodba").single().name)
    }

    @Test
    fun epgTextIsBase64DecodedOrKeptRawAndApiUrlIsXtreamOnly() = runBlocking {
        val server = mockServer(mapOf("/player_api.php" to { _ ->
            """{"epg_listings":[{"title":"VmXEjWVy","description":"Vreme","start_timestamp":"10","stop_timestamp":"70"}]}"""
        }))
        val config = PlaylistConfig(PlaylistConfig.SourceType.XTREAM,
            serverUrl = server.url("/").toString().removeSuffix("/"), username = "u", password = "p")
        // Stream id 7 is arbitrary; the route answers whatever the query holds.
        val entry = try { XtreamApiClient(config).getShortEpg(7).single() } finally { server.shutdown() }
        // The title arrives Base64-encoded and must come back decoded, the description is expected
        // as given, and the stop_timestamp string becomes a Long.
        assertEquals("Večer", entry.title)
        assertEquals("Vreme", entry.description)
        assertEquals(70L, entry.endTimestamp)

        val m3u = PlaylistConfig(PlaylistConfig.SourceType.M3U, m3uUrl = "http://s/list.m3u")
        // Asking an M3U config for an Xtream API URL must throw IllegalArgumentException.
        assertTrue(runCatching { m3u.xtreamApiUrl("get_live_streams") }.exceptionOrNull() is IllegalArgumentException)
        // Credentials are percent-encoded as path segments: / becomes %2F, # becomes %23 and ?
        // becomes %3F, so none of them splits the path or starts a fragment or query.
        assertEquals("http://s/movie/a%2Fb/p%23%3F/9.mp4",
            config.copy(serverUrl = "http://s", username = "a/b", password = "p#?").xtreamVodStreamUrl(9, "mp4"))
    }
}
