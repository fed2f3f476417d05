/*
 * Downloads an M3U playlist and sorts its entries into live channels, movies and series episodes
 * grouped by series name. fetchAndParse fetches on the IO dispatcher and passes the whole body to
 * parse. parse walks the lines once: each #EXTINF line sets a pending title, logo and group, and
 * the next non-comment line is taken as the stream URL that uses them up.
 */
package com.sydafen.app.network

import com.sydafen.app.model.Channel
import com.sydafen.app.model.Movie
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class M3UParser {
    /**
     * This client is shared by every call on this parser instance.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * mutableMapOf yields a LinkedHashMap, so seriesGrouped lists series in the order they first
     * appear.
     */
    data class ParsedResult(
        val liveChannels: List<Channel>,
        val movies: List<Movie>,
        val seriesGrouped: Map<String, List<Movie>> // Naziv serije -> Epizode
    )

    /**
     * Group 1 is the attribute text before the first comma outside quotes, so a quoted value may
     * hold commas. Group 2 is everything after it, so commas inside the title are kept.
     */
    private val extInfPattern = Pattern.compile("#EXTINF:-?\\d+ ?((?:[^,\"]|\"[^\"]*\")*),(.*)")
    /**
     * The lazy value match keeps tvg-logo="a.png" group-title="News" as two pairs, not one that
     * spans both.
     */
    private val attrPattern = Pattern.compile("([a-zA-Z0-9-]+)=\"(.*?)\"")

    suspend fun fetchAndParse(m3uUrl: String): ParsedResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(m3uUrl).build()
        // execute blocks, which is why it runs inside withContext(Dispatchers.IO), and use closes
        // the response even when an exception is thrown.
        val content = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Ni mogoče prenesti M3U (koda ${response.code})")
            response.body?.string() ?: throw Exception("Prazna M3U datoteka")
        }
        parse(content)
    }

    private fun parse(content: String): ParsedResult {
        val lines = content.lines()
        val live = mutableListOf<Channel>()
        val movies = mutableListOf<Movie>()
        val seriesGrouped = mutableMapOf<String, MutableList<Movie>>()

        var currentTitle: String? = null
        var currentGroup: String? = null
        var currentLogo: String? = null
        var id = 0

        for (line in lines) {
            val cleanLine = line.trim()
            if (cleanLine.startsWith("#EXTINF")) {
                // Ekstrakcija metapodatkov
                val matcher = extInfPattern.matcher(cleanLine)
                // If the line has no duration or no comma, meta stays empty and no logo or group
                // is read.
                var meta = ""
                if (matcher.find()) {
                    meta = matcher.group(1) ?: ""
                }
                
                // Pridobi ločeno naslov in atribute
                val titleMatcher = extInfPattern.matcher(cleanLine)
                currentTitle = if (titleMatcher.matches()) titleMatcher.group(2)?.trim() else null
                
                val attrMatcher = attrPattern.matcher(meta)
                currentGroup = null
                currentLogo = null
                while (attrMatcher.find()) {
                    when (attrMatcher.group(1)) {
                        "tvg-logo" -> currentLogo = attrMatcher.group(2)
                        "group-title" -> currentGroup = attrMatcher.group(2)
                    }
                }
            } else if (cleanLine.isNotEmpty() && !cleanLine.startsWith("#")) {
                // To je dejanski URL toka poleg #EXTINF-a
                val title = currentTitle ?: "Neznano ($id)"
                val group = currentGroup ?: "Splošno"
                id++

                when {
                    // Because && binds tighter than ||, the title rule needs both "s0" and "e0".
                    // "Show S01E02" qualifies, but "Show S10E12" does not unless its group
                    // contains "serie".
                    group.lowercase().contains("serie") || group.lowercase().contains("series") || title.lowercase().contains("s0") && title.lowercase().contains("e0") -> {
                        // Obravnava serij: oznaka epizode (npr. S01E01) se odstrani iz naslova
                        val seriesName = title.replace(Regex("""[Ss]\d{1,2}[Ee]\d{1,3}.*"""), "").trim().ifEmpty { title }
                        seriesGrouped.getOrPut(seriesName) { mutableListOf() }.add(
                            Movie(id, title, currentLogo, group, cleanLine)
                        )
                    }
                    // This check runs after the series rule, so a group such as "Film Series" goes
                    // to series.
                    group.lowercase().contains("movie") || group.lowercase().contains("film") || group.lowercase().contains("vod") -> {
                        movies.add(Movie(id, title, currentLogo, group, cleanLine))
                    }
                    else -> {
                        live.add(Channel(id, title, currentLogo, group, cleanLine))
                    }
                }
                // Reset
                currentTitle = null
                currentGroup = null
                currentLogo = null
            }
        }
        return ParsedResult(live, movies, seriesGrouped)
    }
}
