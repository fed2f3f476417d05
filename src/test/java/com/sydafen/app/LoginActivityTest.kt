/*
 * Drives LoginActivity and PrefsManager under Robolectric, pointing PortalClient at a
 * MockWebServer through a system property that tearDown clears. Most tests launch the activity and
 * wait until the activation status settles or the activity finishes. The login tests then force
 * the licensed state by reflection, so the forms can be exercised for a device the portal does not
 * know. Started activities are read off Robolectric's queue, and every server is collected in
 * servers so that all of them shut down after each test.
 */
package com.sydafen.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.network.PortalClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Device identity, the licence check and the two logins from the launcher, with MockWebServer as
 * the portal, the Xtream panel and the M3U host.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * These are getters, so each use fetches the application and builds a fresh PrefsManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefsManager(app)
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun tearDown() {
        servers.forEach { it.shutdown() }
        // Without this, the next test would inherit an endpoint pointing at this test's server,
        // which has already been shut down.
        System.clearProperty(PortalClient.ENDPOINT_PROPERTY)
    }

    /** A portal that knows no device (404 on every path), as the real one does for these ids. */
    private fun unknownDevicePortal() {
        val portal = mockServer(emptyMap()).also { servers += it }
        System.setProperty(PortalClient.ENDPOINT_PROPERTY, portal.url("/api/playlists").toString())
    }

    private fun launch(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = activity.findViewById<android.widget.TextView>(R.id.tvActivationStatus)
        // The fallback path finishes the activity, possibly before the status leaves CHECKING,
        // which is why the second condition is needed.
        idleUntil(20_000) { !status.text.startsWith("CHECKING") || activity.isFinishing }
        return activity
    }

    /** The test's own way behind the check: the app has none. */
    private fun behindCheck(activity: LoginActivity): LoginActivity {
        // The field is found by name at run time, so renaming portalLicensed breaks every test
        // that uses this with NoSuchFieldException rather than a compile error.
        LoginActivity::class.java.getDeclaredField("portalLicensed").apply { isAccessible = true }
            .setBoolean(activity, true)
        activity.findViewById<View>(R.id.formsContainer).visibility = View.VISIBLE
        return activity
    }

    /**
     * Pops the next started intent, so each call consumes one; null means nothing further was
     * started.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    private fun text(activity: LoginActivity, id: Int) =
        activity.findViewById<android.widget.TextView>(id).text.toString()

    @Test
    fun identityIsShownCopiedAndPortalOpens() {
        unknownDevicePortal()
        val activity = launch()
        val mac = text(activity, R.id.tvMac)
        // Expects six colon-separated uppercase hex pairs, such as 0A:1B:2C:3D:4E:5F; the MAC
        // itself serves as the failure message.
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertTrue(text(activity, R.id.tvDeviceKey).matches(Regex("[0-9A-F]{6}")))

        activity.findViewById<View>(R.id.btnCopyMac).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(mac, clip.getItemAt(0).text)
        assertEquals("MAC address copied", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btnOpenPortal).performClick()
        assertEquals(Intent.ACTION_VIEW, startedActivity()!!.action)
    }

    @Test
    fun unknownDeviceIsNotActivated() {
        // An earlier activation is stored first, so the assertions show that a 404 both hides the
        // forms and clears that flag.
        prefs.savePortalActivation(true)
        unknownDevicePortal()
        val activity = launch()
        assertEquals("NOT ACTIVATED · ADD THIS MAC AND KEY ON THE WEB PORTAL", text(activity, R.id.tvActivationStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.formsContainer).visibility)
        assertFalse(prefs.wasPortalActivated())
    }

    @Test
    fun unreachablePortalFallsBackOnlyForAnEarlierActivatedLogin() {
        // Nothing listens on port 1 of the loopback address, so every portal call fails to
        // connect.
        System.setProperty(PortalClient.ENDPOINT_PROPERTY, "http://127.0.0.1:1/api/playlists")
        val offline = launch()
        assertEquals("PORTAL TEMPORARILY UNAVAILABLE · PRESS RELOAD", text(offline, R.id.tvActivationStatus))
        // With no saved login, an unreachable portal starts nothing.
        assertEquals(null, startedActivity())

        // Saved within the same test, so the second launch sees an M3U login together with an
        // earlier activation.
        prefs.saveM3u("http://127.0.0.1:1/list.m3u")
        prefs.savePortalActivation(true)
        val fallback = launch()
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
        assertTrue(fallback.isFinishing)
    }

    @Test
    fun m3uLoginBehindTheCheck() {
        unknownDevicePortal()
        // Serves a one-channel playlist; any other path on this host answers 404.
        val host = mockServer(mapOf("/list.m3u" to { _ -> "#EXTM3U\n#EXTINF:-1,Kanal\nhttp://x/1.ts\n" }))
        servers += host
        val activity = behindCheck(launch())
        val input = activity.findViewById<android.widget.EditText>(R.id.inputM3uUrl)
        val connect = activity.findViewById<View>(R.id.btnConnectM3u)

        connect.performClick()
        // Empty input is reported through the EditText's error, not through tvError.
        assertEquals("Vnesi M3U URL", input.error)

        input.setText(host.url("/missing.m3u").toString())
        connect.performClick()
        idleUntil { activity.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        // A failed fetch shows tvError with the prefixed message rather than setting the field
        // error.
        assertTrue(text(activity, R.id.tvError).startsWith("Napaka pri povezavi: "))

        val url = host.url("/list.m3u").toString()
        input.setText(url)
        connect.performClick()
        idleUntil { activity.isFinishing }
        // The saved config carries only the source type and the URL; every other field keeps its
        // default.
        assertEquals(PlaylistConfig(PlaylistConfig.SourceType.M3U, m3uUrl = url), prefs.loadConfig())
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun xtreamLoginBehindTheCheck() {
        unknownDevicePortal()
        // auth is 1 only when the decoded password is exactly p&1#, so the login must encode & and
        // # in the query. Sent raw, the panel would read the password as p and drop the rest.
        val panel = mockServer(mapOf("/player_api.php" to { r ->
            val ok = r.requestUrl!!.queryParameter("password") == "p&1#"
            """{"user_info":{"auth":${if (ok) 1 else 0}}}"""
        })).also { servers += it }
        val activity = behindCheck(launch())
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Tab index 1 is the Xtream form.
        tabs.getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.xtreamForm).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.m3uForm).visibility)
        val connect = activity.findViewById<View>(R.id.btnConnectXtream)
        val error = activity.findViewById<android.widget.TextView>(R.id.tvError)

        connect.performClick()
        assertEquals("Izpolni vsa polja (strežnik, uporabniško ime, geslo)", error.text.toString())

        val server = panel.url("/").toString().removeSuffix("/")
        activity.findViewById<android.widget.EditText>(R.id.inputServer).setText("$server/")
        activity.findViewById<android.widget.EditText>(R.id.inputUsername).setText("u")
        activity.findViewById<android.widget.EditText>(R.id.inputPassword).setText("wrong")
        connect.performClick()
        idleUntil { error.visibility == View.VISIBLE }
        // auth 0 from the panel shows up as this message, not as a connection error.
        assertEquals("Napačni podatki za prijavo", error.text.toString())

        activity.findViewById<android.widget.EditText>(R.id.inputPassword).setText("p&1#")
        connect.performClick()
        idleUntil { activity.isFinishing }
        assertEquals(PlaylistConfig(PlaylistConfig.SourceType.XTREAM, serverUrl = server, username = "u", password = "p&1#"),
            prefs.loadConfig())
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun portalAnswerOtherThan200Or404Throws() {
        val portal = MockWebServer().also { servers += it }
        // A single 500 is queued; any status other than 200 or 404 must make PortalClient.load
        // throw IllegalStateException.
        portal.enqueue(MockResponse().setResponseCode(500))
        System.setProperty(PortalClient.ENDPOINT_PROPERTY, portal.url("/api/playlists").toString())
        val thrown = runCatching { PortalClient.load(PortalClient.identity(app)) }.exceptionOrNull()
        assertTrue(thrown is IllegalStateException)
    }

    @Test
    fun partialXtreamSaveIsLoggedOutAndFavouritesArePerType() {
        // Writes an Xtream entry with a server but no username or password straight into the
        // store, without going through PrefsManager's save methods.
        app.getSharedPreferences("sydafen_prefs", Context.MODE_PRIVATE).edit()
            .putString("auth_type", "XTREAM").putString("xtream_server", "http://x").apply()
        assertFalse(prefs.isLoggedIn())

        // Favourites are keyed by type and id: live 5 does not make movie 5 a favourite, and a
        // second toggle removes it again.
        prefs.toggleFavorite(PrefsManager.FAV_TYPE_LIVE, 5)
        assertTrue(prefs.isFavorite(PrefsManager.FAV_TYPE_LIVE, 5))
        assertFalse(prefs.isFavorite(PrefsManager.FAV_TYPE_MOVIE, 5))
        prefs.toggleFavorite(PrefsManager.FAV_TYPE_LIVE, 5)
        assertFalse(prefs.isFavorite(PrefsManager.FAV_TYPE_LIVE, 5))
    }
}
