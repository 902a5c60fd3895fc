/*
 * Runs one of three small jobs on target, chosen by kind: 3 opens a toolbar's overflow menu, 6
 * runs a JobWatchService tick under a wake lock, and any other value runs a
 * LocationTrackingService tick. The two service branches each repost this same instance on the
 * service's handler. They do so only while that service's static flag is set, so clearing the flag
 * ends the loop after the current run.
 */
package app.task

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.widget.Toolbar
import com.dorvitro.rider.JobWatchService
import com.dorvitro.rider.LocationTrackingService
import kotlin.random.Random

/** Runnable that performs one of several small jobs on [target], picked by [kind]. */
class TickTask(val kind: Int, val target: Any) : Runnable {
    /**
     * The cast of target must match kind; a mismatch throws ClassCastException on the handler
     * thread.
     */
    override fun run() {
        when (kind) {
            3 -> {
                (target as Toolbar).showOverflowMenu()
            }
            6 -> {
                val service = target as JobWatchService
                val power = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                var lock = service.wakeLock
                if (lock == null) {
                    lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fleetapp:rider-watch")
                    // A lock that is not reference counted is freed by one release however often
                    // acquire ran, and each acquire with a timeout restarts the timeout.
                    lock.setReferenceCounted(false)
                    service.wakeLock = lock
                }
                try {
                    // The 150 s timeout lets the lock lapse on its own if the tick hangs; a
                    // failing acquire is ignored so the tick still runs.
                    lock.acquire(150_000L)
                } catch (e: Throwable) {
                }
                val next = try {
                    service.tick()
                } catch (e: Exception) {
                    Log.w("RiderWatch", "tick failed", e)
                    // A failed tick retries after 20 s.
                    20_000L
                }
                if (JobWatchService.watching) {
                    // Jitter of 0 to 4 999 ms is added: a tick returning 30_000 reposts after 30
                    // 000 to 34 999 ms.
                    service.handler.postDelayed(this, Random.nextLong(0L, 5_000L) + next)
                }
            }
            else -> {
                val service = target as LocationTrackingService
                val power = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                var lock = service.wakeLock
                if (lock == null) {
                    lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fleetapp:rider-loc")
                    lock.setReferenceCounted(false)
                    service.wakeLock = lock
                }
                try {
                    lock.acquire(30_000L)
                } catch (e: Throwable) {
                }
                try {
                    service.sendLatestFix()
                    // The feed is checked at most once a minute; lastFeedTime starts at 0, so the
                    // first tick checks it unless the device booted under a minute ago.
                    if (SystemClock.elapsedRealtime() - service.lastFeedTime >= 60_000L) {
                        service.fetchJobs()
                    }
                } catch (e: Exception) {
                    Log.w("RiderTracking", "tick failed", e)
                }
                if (LocationTrackingService.active) {
                    service.worker.postDelayed(this, 15_000L)
                }
            }
        }
    }
}
