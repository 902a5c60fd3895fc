/*
 * Checks the location tracking service, which sends the rider's position to the stub shop while a
 * job is on the road. start signs in when needed, grants location, marks a job active with label
 * A12 and runs the service's start command, optionally with an intent. Positions go out on the
 * service's worker looper. The tests cover positions reaching the shop, the conditions for
 * starting, old and unsent positions, a rejected token, a 409 answer, and the feed updating the
 * job label in the notification title.
 */
package com.dorvitro.rider

import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.bridge.LocationFix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.ShopServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest : RiderTest() {
    /**
     * Jobs get ids counting up from 1 and are all assigned to this rider's token.
     */
    private fun onRoad(vararg jobs: Pair<String, String>) = jobs.forEachIndexed { i, (number, status) ->
        shop.jobs += ShopServer.Job(i + 1, number, status, TOKEN)
    }

    /**
     * intent may be null. A stop action intent is passed here too, and with an existing service it
     * reaches the start command.
     */
    private fun start(intent: Intent? = null): LocationTrackingService {
        if (store.getToken() == null) signIn()
        grantLocation()
        store.prefs.edit().putBoolean("job_active", true).putString("job_label", "A12").apply()
        return Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * ageMs backdates the elapsed-realtime stamp, so a position can be made to look old without
     * moving the clock.
     */
    private fun fix(ageMs: Long = 0) = LocationFix(13.75, 100.5, 8f, 90f, null, SystemClock.elapsedRealtime() - ageMs)
    private fun title(s: LocationTrackingService) =
        shadowOf(s.getSystemService(NotificationManager::class.java)).getNotification(4101).extras.getString("android.title")

    @Test
    fun positionsFromLocationManagerReachTheShop() {
        onRoad("A12" to "picked_up")
        val lm = app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled so the service can receive the simulated location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val s = start()
        assertTrue(LocationTrackingService.active)
        assertEquals("rider_tracking", shadowOf(s).lastForegroundNotification.channelId)
        assertTrue(shadowOf(s).lastForegroundNotification.extras.getString("android.title")!!.endsWith("· A12"))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.75; longitude = 100.5; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The main looper delivers the location update, and two seconds on the worker looper let
        // the send go out.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(s.worker.looper).idleFor(Duration.ofSeconds(2))
        val sent = shop.fixes.single()
        assertEquals(TOKEN, sent.first)
        assertEquals(100.5, sent.second.getDouble("lng"), 0.0)
        assertEquals("android", sent.second.getString("source"))
    }

    @Test
    fun startsOnlyWithASessionAJobAndPermission() {
        signIn()
        grantLocation()
        // A session and permission are present, but with no job on the road the service does not
        // become active.
        Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        assertFalse(LocationTrackingService.active) // no job on the road
        onRoad("A12" to "picked_up")
        start()
        assertTrue(LocationTrackingService.active)
        launch() // app open while a job is active restarts it
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The stop action turns tracking off.
        start(Intent(app, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_STOP))
        assertFalse(LocationTrackingService.active)
    }

    @Test
    fun staleFixIsNotSent() {
        onRoad("A12" to "picked_up")
        val s = start()
        // A position 600,001 ms old, just past ten minutes, is dropped and never sent.
        s.lastFix = fix(ageMs = 600_001L)
        s.sendLatestFix()
        assertTrue(shop.fixes.isEmpty())
    }

    @Test
    fun unansweredFixIsKeptAndSentWhenTheNetworkReturns() {
        onRoad("A12" to "picked_up")
        val gone = ShopServer().apply { stop() }
        signIn(gone.url)
        val s = start()
        s.lastFix = fix()
        s.sendLatestFix()
        // When the server does not answer, the same position object is kept as pending.
        assertSame(s.lastFix, s.pendingFix)
        store.prefs.edit().putString("host", shop.url).apply()
        // When the network comes back, and the host now points at the live server, the pending
        // position is sent and pending is cleared.
        s.networkCallback!!.onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(s.worker.looper).idle()
        assertEquals(1, shop.fixes.size)
        assertNull(s.pendingFix)
    }

    @Test
    fun rejectedTokenEndsTheSession() {
        val s = start()
        shop.riders.clear()
        s.lastFix = fix()
        s.sendLatestFix()
        // A rejected token clears the session, and tracking stops.
        assertNull(store.getToken())
        assertFalse(LocationTrackingService.active)
    }

    @Test
    fun conflictChecksTheFeedUnlessAJobSignalIsRecent() {
        val s = start() // the shop has no job on the road for this rider: 409
        s.lastFix = fix()
        // A job signal from just now makes the 409 be ignored: the feed is not fetched, and
        // tracking stays on.
        store.prefs.edit().putLong("job_signal_at", System.currentTimeMillis()).apply()
        s.sendLatestFix()
        assertEquals(0L, s.lastFeedTime)
        assertTrue(LocationTrackingService.active)
        // Without a recent signal, the 409 makes the service fetch the feed. The feed has no job
        // on the road, so job_active is cleared and tracking stops.
        store.prefs.edit().putLong("job_signal_at", 0L).apply()
        s.sendLatestFix()
        assertTrue(s.lastFeedTime > 0L)
        assertFalse(store.prefs.getBoolean("job_active", true))
        assertFalse(LocationTrackingService.active)
    }

    @Test
    fun feedUpdatesTheLabelOfTheJobsOnTheRoad() {
        onRoad("A12" to "picked_up", "B7" to "arrived", "C3" to "delivered")
        val s = start()
        s.fetchJobs()
        // The delivered job is left out. The two on the road are joined in Strings.normalize's
        // form and shown at the end of the notification title.
        assertEquals("A12, B7", store.prefs.getString("job_label", ""))
        assertTrue(title(s)!!.endsWith("· A12, B7"))
        assertTrue(LocationTrackingService.active)
    }
}
