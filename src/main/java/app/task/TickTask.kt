package app.task

import app.task.k_2
import a0.a0_2
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import com.dorvitro.rider.JobWatchService
import com.dorvitro.rider.LocationTrackingService
import j.y1_2

/** Runnable that performs one of several small jobs on [target], picked by [kind]. */
class TickTask(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    k_2.i(target as k_2)
                } catch (e: IllegalStateException) {
                    // Only the IllegalStateException with exactly this message is swallowed. Any
                    // other message, including null, is rethrown.
                    if (!TextUtils.equals(e.message, "Can not perform this action after onSaveInstanceState")) {
                        throw e
                    }
                }
            }
            1 -> {
                val drawable = target as g.a_2
                drawable.a(true)
                drawable.invalidateSelf()
            }
            2 -> {
                val list = target as y1_2
                list.l = null
                list.drawableStateChanged()
            }
            3 -> {
                val menuView = (target as Toolbar).a
                if (menuView != null) {
                    menuView.t?.l()
                }
            }
            4 -> {
                // One auto-scroll step: scroll the target and repost while scrolling goes on.
                val helper = target as d0.g_2
                if (helper.o) {
                    if (helper.m) {
                        helper.m = false
                        val scroller = helper.a
                        val start = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = start
                        scroller.g = -1L
                        scroller.f = start
                        scroller.h = 0.5f
                    }
                    val scroller = helper.a
                    // Scrolling ends once g is positive and the current time is past g + i, or
                    // once f() returns false. Clearing o means this step does not repost, which
                    // ends the loop.
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !helper.f()) {
                        helper.o = false
                    } else {
                        // A cancel event goes to c once per scroll run, before the first delta is
                        // applied.
                        if (helper.n) {
                            helper.n = false
                            val now = SystemClock.uptimeMillis()
                            val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                            helper.c.onTouchEvent(cancel)
                            cancel.recycle()
                        }
                        // f is set at start, so zero here means no start time was recorded and no
                        // elapsed time can be measured.
                        if (scroller.f == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        val value = scroller.a(now)
                        val elapsed = now - scroller.f
                        scroller.f = now
                        // The factor 4v(1 - v) peaks at 1 when v is 0.5. For example, 16 ms
                        // elapsed with v = 0.5 and d = 2 gives 32. toInt truncates toward zero.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d).toInt()
                        d0.h_2.b(helper.q, delta)
                        a0_2.m(helper.c, this)
                    }
                }
            }
            6 -> {
                val service = target as JobWatchService
                val power = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                var lock = service.wakeLock
                if (lock == null) {
                    lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fleetapp:rider-watch")
                    // The lock is not reference counted, so repeated acquires on each tick never
                    // stack and one release frees it.
                    lock.setReferenceCounted(false)
                    service.wakeLock = lock
                }
                try {
                    // The timeout makes the lock expire by itself even if it is never released. A
                    // failed acquire is ignored and the tick still runs.
                    lock.acquire(150_000L)
                } catch (e: Throwable) {
                }
                val next = try {
                    service.tick()
                } catch (e: Exception) {
                    Log.w("RiderWatch", "tick failed", e)
                    // A failed tick retries after a fixed 20 s instead of the delay the tick would
                    // have returned.
                    20_000L
                }
                if (JobWatchService.running) {
                    // The loop reposts only while running is set. Clearing it ends the loop after
                    // the current tick.
                    service.worker.postDelayed(this, f3.d_2.b.b() + next)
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
                    // lastFeedTime starts at 0, so the first tick fetches the feed. After that,
                    // with 15 s ticks, the feed is checked about every fourth tick.
                    if (SystemClock.elapsedRealtime() - service.lastFeedTime >= 60_000L) {
                        service.fetchJobs()
                    }
                } catch (e: Exception) {
                    Log.w("RiderTracking", "tick failed", e)
                }
                if (LocationTrackingService.active) {
                    // If stopTracking ran during this tick, active is already false and the loop
                    // ends here.
                    service.worker.postDelayed(this, 15_000L)
                }
            }
        }
    }
}
