/*
 * Robolectric tests of app start-up and the launcher screen. They check that the install UUID
 * survives a second App.onCreate, and that the launcher shows the preloader animation when online
 * and the no-internet layout when offline. They also check that retrying or resuming after the
 * network returns brings the preloader back and fetches remote config. AppHarness sets the
 * reported connectivity before each activity is built, and a LocalServer serves the remote config.
 */
package com.talvovex.app

import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.talvovex.app.views.PreLoaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.AppHarness
import testsupport.LocalServer
import unnamed.RemoteConfigClient

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun installUuidIsKeptAcrossStarts() {
        val prefs = app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        val first = prefs.getString("install_uuid", null)
        assertNotNull(first)
        // Running onCreate again on the same application must keep the stored UUID rather than
        // make a new one.
        app.onCreate()
        assertEquals(first, prefs.getString("install_uuid", null))
        // The attribution tracker's result signal is already completed here, with null as its
        // result.
        assertTrue(app.appsFlyerTracker.resultSignal.isCompleted)
        assertNull(app.appsFlyerTracker.resultSignal.getCompleted())
    }

    @Test
    fun launcherShowsPreloaderOnlineAndNoInternetOffline() {
        AppHarness.setOnline(true)
        val online = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        assertNotNull(online.findViewById<View>(R.id.animationView))
        assertNull(online.noInternetBinding)

        // Connectivity is switched before the second launcher is built, so that launcher starts on
        // the no-internet layout.
        AppHarness.setOnline(false)
        val offline = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        assertNotNull(offline.noInternetBinding)
        assertTrue(offline.showingNoInternet)
        assertFalse(offline.isFinishing)
        // The skip button on the no-internet layout finishes the launcher.
        offline.findViewById<View>(R.id.btnSkip)!!.performClick()
        assertTrue(offline.isFinishing)
    }

    @Test
    fun retryAndResumeGoBackToThePreloaderAndFetchOnceOnline() = LocalServer().use { server ->
        server.serve("/rc.json", """{"talvovex_main_url":"https://main.example/"}""")
        RemoteConfigClient.serverUrl = server.url("/rc.json")
        AppHarness.setOnline(false)
        val retry = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        // A retry while still offline keeps the no-internet layout. Only the second retry, once
        // online, restores the preloader and opens the next screen.
        retry.findViewById<View>(R.id.btnUpdate)!!.performClick()
        assertTrue(retry.showingNoInternet)
        AppHarness.setOnline(true)
        retry.findViewById<View>(R.id.btnUpdate)!!.performClick()
        assertNotNull(retry.findViewById<View>(R.id.animationView))
        assertNotNull(AppHarness.nextStarted(retry))
        // Back on the screen with the network returned: the preloader again, and the fetch.
        AppHarness.setOnline(false)
        // Kept as a controller, not the activity, so that pause and resume can be driven after the
        // network returns.
        val resumed = Robolectric.buildActivity(PreLoaderActivity::class.java).setup()
        AppHarness.setOnline(true)
        resumed.pause().resume()
        assertNotNull(resumed.get().findViewById<View>(R.id.animationView))
        assertNotNull(AppHarness.nextStarted(resumed.get()))
        // Two fetches in all: one from the online retry and one from the resume. The activities
        // built offline add none.
        assertEquals(2, server.requests.count { it == "GET /rc.json" })
        RemoteConfigClient.serverUrl = null
    }
}
