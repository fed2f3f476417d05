/*
 * Finds the launcher through the package manager and loads its class by name, so whichever
 * activity the manifest declares is the one started. The run depends on that activity having a
 * tvActivationStatus view whose text starts with CHECKING until the portal answers.
 */
package com.sydafen.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start here, not a test (surefire's default includes leave it out): launches the
 * manifest's launcher activity under Robolectric and prints what the screen shows once the
 * activation check has answered. start.sh runs it against the stand-in portal.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume, as a real launch would.
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val status = activity.findViewById<android.widget.TextView>(R.id.tvActivationStatus)
        // 30_000 is the limit passed to idleUntil, and the wait ends once the status text loses
        // its CHECKING prefix.
        idleUntil(30_000) { !status.text.startsWith("CHECKING") }
        println("=== ${screen.simpleName} ===")
        visibleTexts(activity.window.decorView).forEach { println(it) }
    }
}
