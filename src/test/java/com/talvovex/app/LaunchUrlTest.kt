/*
 * Robolectric tests of how the launcher picks, decorates and saves the URL it opens, how
 * attribution data builds that URL, and how OneSignal login, tagging and push registration
 * proceed. Each test starts online, with a LocalServer serving remote config that holds an https
 * main URL and the data list "a, ,b". The shared config object from FileNameUtils is changed by
 * some tests and restored after each one from values captured at construction. The opened URL is
 * expected to carry external_id set to the install UUID and sub1 set to the app tag joined to that
 * UUID.
 */
package com.talvovex.app

import android.content.Context
import android.content.Intent
import android.Manifest
import org.robolectric.RuntimeEnvironment
import com.onesignal.OneSignal
import com.talvovex.app.views.PreLoaderActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import testsupport.LocalServer
import unnamed.AppsFlyerHelper
import unnamed.AppsFlyerInitCallback
import unnamed.FileNameUtils
import unnamed.PushRegistration
import unnamed.RemoteConfigClient

/** The launch URL, the OneSignal flow and push registration. */
@RunWith(RobolectricTestRunner::class)
class LaunchUrlTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = LocalServer()
    private val settings = FileNameUtils.getConfig(app)
    /**
     * Captured when the test instance is made, before any test edits appId, appTag or buildUrl, so
     * tearDown can restore them in this same order.
     */
    private val saved = settings.run { listOf(appId, appTag, buildUrl) }
    /**
     * Getters, so each use reads the preferences afresh after the activity or the app has written
     * them.
     */
    private val store get() = app.getSharedPreferences("update_storage", Context.MODE_PRIVATE)
    private val uuid get() = app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("install_uuid", null)!!

    @Before
    fun setUp() {
        AppHarness.setOnline(true)
        RemoteConfigClient.serverUrl = server.url("/rc.json")
        main("https://main.example/")
    }

    @After
    fun tearDown() {
        server.close()
        RemoteConfigClient.serverUrl = null
        settings.appId = saved[0]; settings.appTag = saved[1]; settings.buildUrl = saved[2]
    }

    /**
     * The data value has a blank middle entry, which the launch test expects to be dropped,
     * leaving the list a, b.
     */
    private fun main(url: String) = server.serve("/rc.json",
        JSONObject().put("talvovex_main_url", url).put("talvovex_data", "a, ,b").toString())

    private fun launch(): Pair<PreLoaderActivity, Intent?> {
        val a = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        // The second value is the intent the launcher started next, or null when it started none.
        return a to AppHarness.nextStarted(a)
    }

    private fun opened(): String? = launch().second?.getStringExtra("url")

    @Test
    fun launchUrlIsChosenDecoratedAndSaved() {
        settings.appTag = "brand"
        // sub1 is the app tag, a hyphen and the install UUID: with appTag brand it is brand-
        // followed by the UUID.
        val tag = "brand-$uuid"
        // Nothing saved: the remote-config main URL, with external_id and the tag, and the data list.
        val (_, first) = launch()
        assertEquals("https://main.example/?external_id=$uuid&sub1=$tag", first!!.getStringExtra("url"))
        assertEquals(arrayListOf("a", "b"), first.getStringArrayListExtra("data"))
        assertEquals(first.getStringExtra("url"), store.getString("saved_url", null))
        // A saved URL with both parameters is used as it is.
        store.edit().putString("saved_url", "https://saved.example/?external_id=x&sub1=y").apply()
        assertEquals("https://saved.example/?external_id=x&sub1=y", opened())
        // A saved URL missing them is rebuilt once and saved.
        store.edit().putString("saved_url", "https://saved.example/p").apply()
        assertEquals("https://saved.example/p?external_id=$uuid&sub1=$tag", opened())
        assertEquals("https://saved.example/p?external_id=$uuid&sub1=$tag", store.getString("saved_url", null))
        // The local link comes before the main URL.
        store.edit().clear().apply()
        // The link lives in another preferences file, so the next case's clear of the update store
        // leaves it set. That case thus shows the build URL winning over both the link and the
        // main URL.
        app.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putString("link", "https://local.example/").apply()
        assertTrue(opened()!!.startsWith("https://local.example/?external_id="))
        // The build URL comes first of all.
        store.edit().clear().apply()
        settings.buildUrl = "https://build.example/"
        assertTrue(opened()!!.startsWith("https://build.example/?external_id="))
    }

    @Test
    fun attributionDataBuildsTheUrl() {
        val helper = AppsFlyerHelper(app)
        app.appsFlyerTracker = helper
        val a = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        // Two seconds pass with a condition that never ends the wait early. With a real helper and
        // no conversion data yet, the launcher must not have opened anything.
        AppHarness.idleUntil(2000) { false }
        assertNull(shadowOf(a).peekNextStartedActivity())
        // As the SDK delivers conversion data.
        AppsFlyerInitCallback(helper).onConversionDataSuccess(
            mutableMapOf("domain" to "af.example", "path" to "/promo/", "c" to "x")
        )
        val url = AppHarness.nextStarted(a)!!.getStringExtra("url")!!
        assertTrue(url, url.startsWith("https://af.example/promo/?c=x&external_id=$uuid"))
    }

    @Test
    fun blankOrNonHttpUrlIsRefused() {
        // Replaces the main URL served in setUp. An ftp address must not be opened or saved, and
        // the launcher must not finish.
        main("ftp://main.example/")
        val (a, next) = launch()
        assertNull(next)
        assertFalse(a.isFinishing)
        assertNull(store.getString("saved_url", null))
    }

    @Test
    fun oneSignalFlowLogsInTagsOnceAndCompletesTheDecision() {
        // Blank app id: the decision is true at once.
        val (blank, _) = launch()
        // With the app id still blank, the decision deferred is already completed with true at the
        // first launch.
        assertEquals(true, blank.oneSignalDecisionDeferred.getCompleted())
        settings.appId = "app-id"
        // Running onCreate again with an app id initialises OneSignal, whose calls are recorded in
        // the onesignal_stub preferences read below.
        app.onCreate()
        val stub = app.getSharedPreferences("onesignal_stub", Context.MODE_PRIVATE)
        assertEquals("app-id", stub.getString("app_id", null))
        val (a, _) = launch()
        assertEquals(true, a.oneSignalDecisionDeferred.getCompleted())
        assertEquals(uuid, stub.getString("external_id", null))
        assertEquals("installed", stub.getString("tag_stage", null))
        // The UUID that received the installed tag is remembered under installed_tag_uuid in the
        // launcher's prefs.
        assertEquals(uuid, a.prefs.getString("installed_tag_uuid", null))
    }

    @Test
    fun pushRegistrationWaitsForTheSubscription() = runTest {
        OneSignal.initWithContext(app, "app-id")
        val prefs = app.getSharedPreferences("push_test", Context.MODE_PRIVATE)
        val reg = PushRegistration(app, prefs)
        // Never ready: gives up after 2.5 + 20 + 3 * (10 + 15) s, still pending.
        val gaveUp = launch { reg.registerPushSubscription("u1") }
        // The give-up point is 2.5 + 20 + 3 × (10 + 15) = 97.5 s, that is 97,500 ms. At 97,400 ms
        // the job is still running, and at 97,600 ms it has ended.
        advanceTimeBy(97_400)
        assertFalse(gaveUp.isCompleted)
        advanceTimeBy(200)
        assertTrue(gaveUp.isCompleted)
        // Giving up leaves u1 pending and not ready, with no installed tag, though its external id
        // was already recorded.
        assertEquals("u1", prefs.getString("push_pending_uuid", null))
        assertNull(prefs.getString("push_ready_uuid", null))
        assertNull(prefs.getString("installed_tag_uuid", null))
        assertEquals("u1", prefs.getString("external_id_uuid", null))
        // Ready during the second round: marked ready, tagged, pending cleared.
        val ready = launch { reg.registerPushSubscription("u2") }
        advanceTimeBy(40_000)
        // Granting notification permission at 40 s, inside the second round, is what lets the
        // subscription become ready.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        advanceUntilIdle()
        assertTrue(ready.isCompleted)
        assertEquals("u2", prefs.getString("push_ready_uuid", null))
        assertEquals("u2", prefs.getString("installed_tag_uuid", null))
        assertNull(prefs.getString("push_pending_uuid", null))
        // The external id is sent once per id.
        OneSignal.login("someone-else")
        reg.setExternalId("u2")
        assertEquals("someone-else", app.getSharedPreferences("onesignal_stub", Context.MODE_PRIVATE).getString("external_id", null))
    }
}
