/*
 * Checks the job watch, a foreground service that polls the stub shop for jobs. startWatch signs
 * in when needed, marks the watch wanted and stores a currency symbol before starting the service.
 * poll advances the service's handler looper by 30 seconds. Alerts are read from the job alert
 * channel, and route follows an alert's content intent into a fresh activity and returns the URL
 * it loads. The tests cover the page's bridge turning the watch on and off, one alert for each job
 * with its kind and route, the poll backoff and network recovery, and the session ending when the
 * token is rejected.
 */
package com.dorvitro.rider

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import app.bridge.NetworkWatcher
import app.bridge.WebBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class JobWatchTest : RiderTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    private fun startWatch(): JobWatchService {
        if (store.getToken() == null) signIn()
        store.setWatchWanted(true)
        store.prefs.edit().putString("currency", "฿").apply()
        // create then startCommand runs the service's normal start path, and get returns the live
        // instance.
        return Robolectric.buildService(JobWatchService::class.java).create().startCommand(0, 1).get()
    }

    /**
     * Thirty seconds is enough in these tests for the next poll to run.
     */
    private fun poll(s: JobWatchService) = shadowOf(s.handler.looper).idleFor(Duration.ofSeconds(30))
    private fun alerts() = shadowOf(nm).allNotifications.filter { it.channelId == "rider_job_alert" }
    private fun Notification.text() = extras.getCharSequence("android.text").toString()
    private fun Notification.route(): String? {
        val open = shadowOf(contentIntent).savedIntent
        // The alert must open RiderActivity. The URL returned is the one that activity loaded.
        return loadedUrl(launch(open)).also { assertEquals(RiderActivity::class.java.name, open.component!!.className) }
    }

    @Test
    fun thePageTurnsTheWatchOnAndOff() {
        signIn()
        val bridge = WebBridge(launch(Intent(Intent.ACTION_VIEW, Uri.parse(shop.url + "/rider"))))
        // A busy status with 25 and THB marks the watch wanted, leaves the signal time at 0 and
        // starts the service.
        bridge.watch("busy", 25, "THB")
        assertTrue(store.prefs.getBoolean("watch_wanted", false))
        assertEquals(0L, store.prefs.getLong("watch_signal_at", 0L))
        assertEquals(JobWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // While watching is true, an available status only records the time of the signal and
        // starts nothing.
        JobWatchService.watching = true
        bridge.watch("available", 0, "THB")
        assertTrue(store.prefs.getLong("watch_signal_at", 0L) > 0L)
        assertNull(shadowOf(app).nextStartedService) // already watching
        // "BAHT!" is not accepted, so the stored currency stays "THB". Going offline clears the
        // wanted flag and stops the service.
        bridge.watch("offline", 0, "BAHT!")
        assertEquals("THB", store.prefs.getString("currency", ""))
        assertFalse(store.prefs.getBoolean("watch_wanted", true))
        assertEquals(JobWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        store.setWatchWanted(true)
        JobWatchService.watching = false
        // A watch that is wanted but not running is started again when the activity is opened.
        launch() // app open restarts a wanted watch
        assertEquals(JobWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun watchingAlertsEachJobOnceWithItsKindAndRoute() {
        shop.jobs += ShopServer.Job(11, "P11", "open", pay = 40)
        shop.jobs += ShopServer.Job(12, "A12", "assigned", TOKEN, pay = 45)
        // The third job is cancelled from the start and raises no alert.
        shop.jobs += ShopServer.Job(13, "X13", "cancelled", TOKEN)
        val s = startWatch()
        assertEquals("rider_watch", shadowOf(s).lastForegroundNotification.channelId)
        poll(s)
        val channel = nm.getNotificationChannel("rider_job_alert")
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate())
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.lockscreenVisibility)
        assertArrayEquals(JobWatchService.vibratePattern, channel.vibrationPattern)
        // Each alert text names the order number, followed by the pay and the stored currency
        // symbol.
        assertEquals(listOf("ออเดอร์ P11 · 40 ฿", "ออเดอร์ A12 · 45 ฿"), alerts().map { it.text() })
        // An open job routes to pool=<id>, and a job assigned to this rider routes to job=<id>.
        assertEquals(shop.url + "/rider#pool=11", alerts()[0].route())
        assertEquals(shop.url + "/rider#job=12", alerts()[1].route())

        shop.jobs[1].status = "cancelled" // the job in hand is cancelled by the shop
        poll(s)
        assertEquals(3, alerts().size)
        // The shop cancelling a job the rider holds raises a third alert, which routes to
        // done=<id>.
        assertEquals(shop.url + "/rider#done=12", alerts()[2].route())

        poll(s)
        s.onDestroy()
        // Neither a further poll nor a new service instance after onDestroy raises the same alerts
        // again, so the jobs already alerted are remembered beyond one instance.
        startWatch().also { poll(it) } // a restart raises nothing again
        assertEquals(3, alerts().size)
    }

    @Test
    fun failedPollsBackOffAndTheNetworkBringsThePollForward() {
        val gone = ShopServer().apply { stop() }
        signIn(gone.url)
        val s = startWatch()
        // The server is stopped, so the first poll fails and the backoff count becomes 1.
        shadowOf(s.handler.looper).idle() // the first poll fails
        assertEquals(1, s.backoffCount)
        // Each further tick doubles the delay, from 80,000 to 160,000 ms.
        assertEquals(80_000L, s.tick())
        assertEquals(160_000L, s.tick())
        // The host is pointed at the live server before the network returns, so the poll that is
        // brought forward succeeds within 1.5 seconds and resets the backoff.
        store.prefs.edit().putString("host", shop.url).apply()
        NetworkWatcher(s, NetworkWatcher.KIND_WATCH).onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(s.handler.looper).idleFor(Duration.ofMillis(1_500))
        assertEquals(0, s.backoffCount)
    }

    @Test
    fun rejectedTokenClearsTheSessionAndStopsTheWatch() {
        val s = startWatch()
        assertTrue(JobWatchService.watching)
        // Clearing the riders makes the server reject the token on the next poll.
        shop.riders.clear()
        poll(s)
        assertNull(store.getToken())
        assertFalse(JobWatchService.watching)
        assertNull(s.networkCallback)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(s).isForegroundStopped)
    }
}
