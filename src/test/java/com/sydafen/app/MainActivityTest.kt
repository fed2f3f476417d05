/*
 * Drives MainActivity and PlayerActivity under Robolectric against one MockWebServer that serves
 * both an Xtream panel, answered per action query, and an M3U playlist, after storing a source in
 * PrefsManager the way login would. Each test seeds prefs, launches the activity, then clicks
 * through tabs, rows and dialogs, using idleUntil to pump the main looper while network coroutines
 * finish on real threads. A player launch is checked through the next started Intent's extras. The
 * held latch lets a test stall the movie-category reply so that a section switch overlaps a load
 * still in flight.
 */
package com.sydafen.app

import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sydafen.app.adapter.CategoryAdapter
import com.sydafen.app.adapter.ChannelAdapter
import com.sydafen.app.adapter.PosterAdapter
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.player.PlayerActivity
import com.sydafen.app.ui.LiveTvFragment
import com.sydafen.app.ui.MoviesFragment
import com.sydafen.app.ui.SeriesFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The sections, the EPG and catch-up, the player and logout from MainActivity with prefs as a login
 * leaves them; MockWebServer is panel and host.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Read on each use rather than cached, since Robolectric gives every test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new PrefsManager on every access; the test and the activity meet only through the stored
     * preferences.
     */
    private val prefs get() = PrefsManager(app)
    /**
     * Unix seconds, fixed per test instance; both the EPG fixture and the expected catch-up URL
     * are derived from it.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Two hours back, so the first EPG entry (pastStart to pastStart + 3600) ended an hour ago,
     * well inside channel 101's 3-day archive.
     */
    private val pastStart = now - 7200
    private lateinit var server: MockWebServer
    private lateinit var base: String
    /** While set, the panel holds the movie categories until the test counts it down. */
    @Volatile private var held: CountDownLatch? = null

    /**
     * NO_WRAP keeps the encoded title on one line so it fits inside a JSON string literal.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    /**
     * Only stream 101 has EPG entries, so channel 102 exercises the empty-listing message; an
     * unknown or missing action falls through to an auth reply.
     */
    private fun panel(action: String?, streamId: String?): String = when (action) {
        "get_live_categories" -> """[{"category_id":"1","category_name":"Novice"}]"""
        "get_live_streams" -> """[{"stream_id":101,"name":"Novice 24","category_id":"1","tv_archive":1,"tv_archive_duration":3},
            {"stream_id":102,"name":"Regija","category_id":"1","tv_archive":0}]"""
        "get_short_epg" -> if (streamId == "101") """{"epg_listings":[
            {"title":"${b64("Jutranja poročila")}","description":"","start_timestamp":"$pastStart","stop_timestamp":"${pastStart + 3600}"},
            {"title":"${b64("Večer")}","description":"","start_timestamp":"${now + 600}","stop_timestamp":"${now + 4200}"}]}"""
            else """{"epg_listings":[]}"""
        "get_vod_categories" -> """[{"category_id":"10","category_name":"Akcija"}]"""
        "get_vod_streams" -> """[{"stream_id":201,"name":"Hitra pot","category_id":"10","container_extension":"mkv"}]"""
        "get_series_categories" -> """[{"category_id":"20","category_name":"Drame"}]"""
        "get_series" -> """[{"series_id":301,"name":"Mestne zgodbe","category_id":"20"}]"""
        "get_series_info" -> """{"episodes":{"10":[{"id":3101,"title":"C","episode_num":1,"info":{"container_extension":"mkv"}}],
            "2":[{"id":3021,"title":"B","episode_num":1}],"1":[{"id":3011,"title":"A","episode_num":1}]}}"""
        else -> """{"user_info":{"auth":1}}"""
    }

    /**
     * A getter because base is only known once setUp has started the server; episode E02 is listed
     * before E01 so the picker's order can be checked.
     */
    private val playlist get() = """#EXTM3U
        #EXTINF:-1 tvg-logo="$base/logo.png" group-title="Novice",Novice 24
        $base/live/novice.m3u8
        #EXTINF:-1 group-title="Filmi",Hitra pot
        $base/vod/hitra.mp4
        #EXTINF:-1 group-title="Serije",Mestne zgodbe S01E02
        $base/s/e2.mp4
        #EXTINF:-1 group-title="Serije",Mestne zgodbe S01E01
        $base/s/e1.mp4
        """.trimIndent()

    @Before
    fun setUp() {
        // For get_vod_categories the await runs on the server's thread, so only that reply is
        // delayed while the main looper keeps running; the 10-second cap stops a latch that is
        // never counted down from hanging the suite.
        server = mockServer(mapOf(
            "/player_api.php" to { r ->
                if (r.requestUrl!!.queryParameter("action") == "get_vod_categories") held?.await(10, TimeUnit.SECONDS)
                // stream_id is null for every action except get_short_epg, the only branch that
                // reads it.
                panel(r.requestUrl!!.queryParameter("action"), r.requestUrl!!.queryParameter("stream_id")) },
            "/list.m3u" to { _ -> playlist }))
        // The trailing slash is dropped so that URLs written as "$base/..." carry a single slash.
        base = server.url("/").toString().removeSuffix("/")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * User u and password p reappear as path segments in every expected Xtream stream URL.
     */
    private fun xtream() = prefs.saveXtream(base, "u", "p")

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * first section's fragment is attached.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.list(): RecyclerView = findViewById(R.id.recyclerView)

    /** Waits for the list to show an adapter of the given kind, then returns its row i. */
    private fun MainActivity.rowOf(kind: Class<*>, i: Int): View {
        // The list swaps adapters as categories give way to items, so this waits for the right
        // kind with rows before row() asks for a bound position.
        idleUntil { kind.isInstance(list().adapter) && list().adapter!!.itemCount > 0 }
        return list().row(i)
    }

    private fun MainActivity.categories(): List<String> {
        // Only the adapter type is awaited; itemCount is read straight after, without waiting for
        // it to grow.
        idleUntil { list().adapter is CategoryAdapter }
        return (0 until list().adapter!!.itemCount).map { (list().row(it) as TextView).text.toString() }
    }

    /**
     * Tab 0 is live TV, 1 movies and 2 series, as sectionsAndLogout checks through the fragment
     * types.
     */
    private fun MainActivity.tab(i: Int) = findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()

    /**
     * A dialog that is not the AndroidX AlertDialog makes this cast throw ClassCastException.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The wait only peeks so the intent stays queued; nextStartedActivity then removes it, so a
     * later call sees only newer launches.
     */
    private fun started(): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun assertPlays(url: String, live: Boolean) {
        val intent = started()
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("extra_url"))
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by chance.
        assertEquals(live, intent.getBooleanExtra("extra_is_live", !live))
    }

    @Test
    fun sectionsAndLogout() {
        xtream()
        val activity = launch()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        idleUntil { fragment() is LiveTvFragment }
        // Holds the movie categories so that load is still running when the user moves on to
        // series.
        val hold = CountDownLatch(1).also { held = it }
        activity.tab(1); idleUntil { fragment() is MoviesFragment }
        // The job of the movies view's lifecycle scope; its children are the loads started there,
        // which shows when the held one has ended.
        val moviesLoads = fragment()!!.viewLifecycleOwner.lifecycleScope.coroutineContext.job
        val crashes = mutableListOf<Throwable>()
        // An exception escaping from the released load after its view is gone would otherwise be
        // lost; collecting it turns it into an assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        activity.tab(2); idleUntil { fragment() is SeriesFragment }
        hold.countDown()
        // Waits until the released load has finished or been cancelled together with the destroyed
        // view.
        idleUntil { moviesLoads.children.none() }
        // Restored before asserting so that later tests run with the normal handler.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)

        // Logout must clear the login, start LoginActivity and finish this activity.
        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(prefs.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun liveTvPlaysTogglesFavouritesAndGoesBack() {
        xtream()
        val activity = launch()
        // The favourites entry always comes first, so the panel's first category sits at row 1.
        assertEquals(listOf("★ Priljubljeni", "Novice"), activity.categories())
        activity.list().row(1).performClick()
        val row = activity.rowOf(ChannelAdapter::class.java, 0)
        assertEquals("Novice 24", row.findViewById<TextView>(R.id.tvChannelName).text.toString())
        row.performClick()
        // The Xtream live URL is server/live/user/pass/id.m3u8, built from stream id 101.
        assertPlays("$base/live/u/p/101.m3u8", live = true)

        // Stored under the live type with the stream id, which is how the favourites category
        // later finds it.
        row.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(prefs.isFavorite(PrefsManager.FAV_TYPE_LIVE, 101))
        // Back returns from channels to categories, which are read again to check that favourites
        // is still first.
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertEquals("★ Priljubljeni", activity.categories()[0])
        activity.list().row(0).performClick()
        idleUntil { activity.list().adapter is ChannelAdapter }
        // Favourites now hold exactly the one channel starred above.
        assertEquals(1, activity.list().adapter!!.itemCount)
        assertEquals("★ Priljubljeni", activity.findViewById<TextView>(R.id.tvCategoryTitle).text.toString())
    }

    @Test
    fun epgListsDecodedTitlesAndPlaysCatchup() {
        xtream()
        val activity = launch()
        // categories() is called only for its wait; row 1 is Novice.
        activity.categories(); activity.list().row(1).performClick()
        // The EPG button of Novice 24 (stream 101) requests get_short_epg.
        activity.rowOf(ChannelAdapter::class.java, 0).findViewById<View>(R.id.btnEpg).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val epg = latestDialog()
        // The dialog is expected to format start times this way in the default locale; entry 0 is
        // the earlier programme, its title Base64-decoded.
        val fmt = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault())
        assertEquals("${fmt.format(Date(pastStart * 1000))} - Jutranja poročila", epg.listView.adapter.getItem(0))
        // Picking the past programme opens a confirmation dialog, awaited as any dialog other than
        // the EPG list.
        epg.listView.performItemClick(null, 0, 0)
        idleUntil { latestDialog() !== epg }
        val confirm = latestDialog()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Catch-up duration is in minutes: stop minus start is 3600 s, giving 60, and the start is
        // given as yyyy-MM-dd:HH-mm in local time; the play is still flagged live.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.getDefault()).format(Date(pastStart * 1000))
        assertPlays("$base/timeshift/u/p/60/$start/101.m3u8", live = true)

        // Row 1 is Regija (stream 102), for which the panel returns an empty listing.
        activity.list().row(1).findViewById<View>(R.id.btnEpg).performClick()
        idleUntil { latestDialog() !== confirm }
        assertEquals("Ni podatkov EPG za ta kanal.",
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun moviesPlayAndToggleFavourites() {
        xtream()
        val activity = launch()
        activity.tab(1)
        assertEquals(listOf("★ Priljubljeni", "Akcija"), activity.categories())
        activity.list().row(1).performClick()
        val poster = activity.rowOf(PosterAdapter::class.java, 0)
        assertEquals("Hitra pot", poster.findViewById<TextView>(R.id.tvTitle).text.toString())
        poster.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(prefs.isFavorite(PrefsManager.FAV_TYPE_MOVIE, 201))
        poster.performClick()
        // The movie URL ends in the stream's container_extension, mkv here, and plays as
        // on-demand.
        assertPlays("$base/movie/u/p/201.mkv", live = false)
    }

    @Test
    fun seriesEpisodesComeInNumericSeasonOrder() {
        // Seasons arrive as keys "10", "2", "1"; the expected 1, 2, 10 shows a numeric sort, where
        // sorting as strings would give 1, 10, 2.
        xtream()
        val activity = launch()
        activity.tab(2)
        activity.categories(); activity.list().row(1).performClick()
        activity.rowOf(PosterAdapter::class.java, 0).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val picker = latestDialog()
        assertEquals(listOf("S1 E1 - A", "S2 E1 - B", "S10 E1 - C"),
            (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it) })
        // Position 2 is season 10's episode 3101, whose info supplies the mkv extension.
        picker.listView.performItemClick(null, 2, 2)
        assertPlays("$base/series/u/p/3101.mkv", live = false)
    }

    @Test
    fun m3uSourceBrowsesLiveAndGroupsSeriesByName() {
        // An M3U source instead of xtream(), so every list comes from /list.m3u.
        prefs.saveM3u("$base/list.m3u")
        val activity = launch()
        assertEquals(listOf("★ Priljubljeni", "Novice"), activity.categories())
        activity.list().row(1).performClick()
        val row = activity.rowOf(ChannelAdapter::class.java, 0)
        row.performClick()
        // M3U channels play the listed URL unchanged.
        assertPlays("$base/live/novice.m3u8", live = true)
        row.findViewById<View>(R.id.btnEpg).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("EPG (programski vodič) je na voljo samo za Xtream Codes vir.",
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())

        activity.tab(2)
        // Series categories come from the playlist's group-title.
        assertEquals(listOf("★ Priljubljeni", "Serije"), activity.categories())
        activity.list().row(1).performClick()
        val series = activity.rowOf(PosterAdapter::class.java, 0)
        // The SxxEyy tag is cut from the name, so both episodes fold into one poster.
        assertEquals("Mestne zgodbe", series.findViewById<TextView>(R.id.tvTitle).text.toString())
        series.performClick()
        // Read with no wait, so the picker must open synchronously from the parsed playlist.
        val picker = latestDialog()
        // Episodes keep playlist order, E02 before E01, unlike Xtream seasons, which are sorted.
        assertEquals(listOf("Mestne zgodbe S01E02", "Mestne zgodbe S01E01"),
            (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it) })
    }

    @Test
    fun playerShowsTitleAndSeeksOnlyOnDemand() {
        // Starts PlayerActivity directly from an Intent carrying the same extras MainActivity
        // sends.
        fun play(live: Boolean): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).putExtra("extra_title", "Novice 24")
                .putExtra("extra_url", "$base/live/u/p/101.m3u8").putExtra("extra_is_live", live)).setup().get()
        // VideoView keeps its MediaController in a private field, read by reflection to see
        // whether seek controls were attached.
        val controller = VideoView::class.java.getDeclaredField("mMediaController").apply { isAccessible = true }

        val live = play(live = true)
        assertEquals("Novice 24", live.findViewById<TextView>(R.id.tvTitle).text.toString())
        val video = live.findViewById<VideoView>(R.id.videoView)
        assertEquals("$base/live/u/p/101.m3u8", shadowOf(video).videoURIString)
        // A live stream gets no controller and so no seek bar, while on-demand playback gets one.
        assertNull(controller.get(video))
        assertNotNull(controller.get(play(live = false).findViewById(R.id.videoView)))
    }
}
