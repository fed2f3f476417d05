/*
 * Shared helpers for the Robolectric tests: pumping the paused main looper until a condition
 * holds, forcing a RecyclerView layout so rows can be read, collecting shown texts, and a
 * MockWebServer answering by path.
 */
package com.sydafen.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds; IO coroutines run on real threads meanwhile. */
fun idleUntil(ms: Long = 10_000, cond: () -> Boolean) {
    // cond is tested before the deadline, so a condition already true returns even after the time
    // is up; an expired wait throws IllegalStateException.
    val end = System.currentTimeMillis() + ms
    while (true) {
        // idle() runs only what is queued now, hence the loop, since IO threads post their results
        // later.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // A short sleep gives the IO threads time without spinning.
        Thread.sleep(10)
    }
}

/** The item view at position i, after a layout pass so that the rows exist. */
fun RecyclerView.row(i: Int): View {
    // Robolectric never lays views out on its own, so the list is measured and laid out at
    // 1080x1920; a position outside what fits gets no holder and fails at !!.
    val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
    measure(spec(1080), spec(1920))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** The texts of every shown TextView below root, in layout order. */
fun visibleTexts(root: View): List<String> = when {
    // isShown also checks ancestors, so a hidden parent hides its whole subtree.
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** A MockWebServer answering each path (query left off) from routes; other paths get 404. */
fun mockServer(routes: Map<String, (RecordedRequest) -> String>): MockWebServer =
    MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Matches on encodedPath alone; a route that needs the query reads it from the
                // request itself.
                val route = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(route(request))
            }
        }
        // start() binds a local port, so url() works as soon as mockServer returns.
        start()
    }
