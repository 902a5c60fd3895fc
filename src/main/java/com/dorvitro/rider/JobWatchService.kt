/*
 * Runs the poll on its own rider-watch HandlerThread, so the blocking feed request in tick stays
 * off the main thread. onStartCommand checks the session and watch_wanted, goes foreground,
 * registers a NetworkWatcher and posts pollTask once. tick builds one key per alertable job and
 * alerts only for keys not yet seen. The companion's watching flag blocks a second loop, and
 * stopWatch clears it before tearing down the callback, queued work, wake lock and foreground
 * state.
 */
package com.dorvitro.rider

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.bridge.NetworkWatcher
import app.bridge.SessionStore
import app.bridge.StatusRow
import app.net.HttpClient
import app.notification.NotificationChannels
import app.task.TickTask
import org.json.JSONObject

/**
 * Foreground service that polls the shop's feed while the rider is available, and alerts the rider
 * to a job open to take ("pool"), a job the shop sends to them ("job") and a job in hand that the
 * shop cancelled ("cancel"). Each alert is raised once: the raised ones are kept in watch_seen and
 * the jobs in hand in watch_open. It stops on a 401, or when the watch is no longer wanted.
 */
class JobWatchService : Service() {
    lateinit var store: SessionStore
    lateinit var handler: Handler
    // The poll loop: TickTask kind 6 runs tick() and reposts itself after the delay it returns.
    @JvmField val pollTask = TickTask(6, this)
    var thread: HandlerThread? = null
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set only when registration succeeded, so stopWatch never unregisters a callback the system
     * refused.
     */
    var networkCallback: NetworkWatcher? = null
    // Failed polls in a row; each one doubles the delay, up to MAX_DELAY_MS.
    @JvmField var backoffCount = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = SessionStore.get(this)
        // The thread is started before looper is read, since a thread that is not yet alive has no
        // looper to give.
        thread = HandlerThread("rider-watch").also { it.start() }
        handler = Handler(thread!!.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing watch_wanted counts as false. START_NOT_STICKY keeps the system from
        // recreating a service with nothing to do.
        if (!store.hasSession() || !store.prefs.getBoolean("watch_wanted", false)) {
            stopWatch("nothing to do")
            return START_NOT_STICKY
        }
        try {
            // Id 4102 differs from ForegroundCompat's 4101. The system may refuse a foreground
            // start, for example from the background on newer Android, so a failure stops the
            // service rather than crashing it.
            startForeground(4102, buildNotification())
        } catch (e: Exception) {
            Log.w("RiderWatch", "startForeground refused", e)
            stopWatch("foreground refused")
            return START_NOT_STICKY
        }
        // A repeat start leaves the running loop and network callback alone.
        if (!watching) {
            watching = true
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netCb = NetworkWatcher(this, NetworkWatcher.KIND_WATCH)
            runCatching { cm.registerDefaultNetworkCallback(netCb) }.onSuccess { networkCallback = netCb }
            // Clearing the queue before the first post leaves exactly one poll loop.
            handler.removeCallbacksAndMessages(null)
            handler.post(pollTask)
        }
        // After the process is killed, the system recreates the service with a null intent, and
        // the same checks run again.
        return START_STICKY
    }

    // One poll of the feed; returns the delay before the next poll in ms.
    fun tick(): Long {
        val base = store.getHost()
        val token = store.getToken()
        // The returned delay only fills the signature; watching is already cleared, so the loop
        // ends.
        if (base == null || token == null) {
            stopWatch("no session")
            return POLL_MS
        }
        val r = HttpClient.request("$base/api/rider/feed", "GET", token, null)
        if (r.code == 401) {
            // Ending the session as well means a later start finds no session and stops at once.
            store.clearSession()
            stopWatch("401")
            return POLL_MS
        }
        // Null covers a non-2xx code, code 0 for no answer, a body that is not JSON, and JSON
        // without a jobs array.
        val jobs = if (r.code in 200..299) runCatching { JSONObject(r.body).getJSONArray("jobs") }.getOrNull() else null
        if (jobs == null) {
            // Example: the first failure waits 20 s shl 1 = 40 s, then 80 s and 160 s; the fourth
            // would be 320 s and is capped at 300 s. Holding the shift at 5 keeps the long from
            // overflowing however long the failures last.
            backoffCount++
            return minOf(POLL_MS shl minOf(backoffCount, 5), MAX_DELAY_MS)
        }
        backoffCount = 0
        val seen = store.getSeenWatches()
        // An empty stored value splits to one empty string, which matches no job id.
        val wasInHand = store.prefs.getString("watch_open", "").orEmpty().split(',')
        val raised = mutableListOf<String>()
        val inHand = mutableListOf<String>()
        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            val row = StatusRow(job.optString("status"), job.optLong("id"))
            if (row.status == "assigned" || row.status in LocationTrackingService.jobStatuses) inHand += "${row.id}"
            val kind = when {
                row.status == "open" -> "pool"
                row.status == "assigned" -> "job"
                // A cancellation alerts only for a job that was in hand on the previous poll;
                // other cancelled jobs and other statuses are skipped.
                row.status == "cancelled" && "${row.id}" in wasInHand -> "cancel"
                else -> continue
            }
            // Example: job 42 gives pool:42 while open. Once assigned it becomes job:42, a new
            // key, so the rider is alerted again.
            val key = "$kind:${row.id}"
            // Already-seen keys are collected too, so they stay in watch_seen while the job
            // remains in the feed.
            raised += key
            if (key !in seen) alert(kind, row, job)
        }
        // Only the keys of jobs still in the feed are kept, so the list does not grow without end.
        store.prefs.edit().putString("watch_seen", raised.joinToString(","))
            .putString("watch_open", inHand.joinToString(",")).apply()
        return POLL_MS
    }

    fun alert(kind: String, row: StatusRow, job: JSONObject) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The settings below are applied only when the channel is first created; after that,
        // Android keeps what the user chose.
        if (Build.VERSION.SDK_INT >= 26 && NotificationChannels.getJobAlertChannel(nm) == null) {
            val channel = NotificationChannels.createJobAlertChannel()
            NotificationChannels.enableLights(channel)
            NotificationChannels.enableVibration(channel)
            channel.vibrationPattern = vibratePattern
            NotificationChannels.setLockscreenPrivate(channel)
            nm.createNotificationChannel(channel)
        }
        val title = when (kind) {
            "pool" -> "มีงานใหม่ให้รับ"
            "cancel" -> "ร้านยกเลิกงานของคุณ"
            else -> "ร้านส่งงานให้คุณ"
        }
        val pay = job.optInt("pay")
        val currency = store.prefs.getString("currency", "").orEmpty()
        // Example: order A12 with pay 50 and no currency adds " · 50", with trimEnd dropping the
        // space the empty currency left. Pay 0 adds nothing.
        val text = "ออเดอร์ " + job.optString("order_number") + if (pay > 0) " · $pay $currency".trimEnd() else ""
        // One key always gives one id, so a repeat replaces its notification. As the request code,
        // it also keeps each alert's PendingIntent and extras from being overwritten by another's.
        val id = "$kind:${row.id}".hashCode()
        val open = PendingIntent.getActivity(
            this,
            id,
            Intent(this, RiderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("rider_order_id", row.id.toInt()).putExtra("rider_kind", kind),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setVibrate and setPriority matter only below API 26; from 26 on, the channel's settings
        // apply.
        val n = NotificationCompat.Builder(this, "rider_job_alert")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVibrate(vibratePattern)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // A failing notify does not end the tick.
        runCatching { nm.notify(id, n.build()) }
    }

    fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26 && NotificationChannels.getWatchChannel(nm) == null) {
            val channel = NotificationChannels.createWatchChannel()
            NotificationChannels.setWatchDescription(channel)
            nm.createNotificationChannel(channel)
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, RiderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, "rider_watch")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("พร้อมรับงาน")
            .setContentText("แอปคอยดูงานใหม่และแจ้งเตือนให้")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun stopWatch(reason: String) {
        Log.i("RiderWatch", "stop: $reason")
        // Cleared first, so the poll that calls this does not repost itself.
        watching = false
        networkCallback?.let {
            runCatching {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
        if (::handler.isInitialized) handler.removeCallbacksAndMessages(null)
        runCatching {
            val wl = wakeLock
            if (wl != null && wl.isHeld) wl.release()
        }
        runCatching { stopForeground(true) }
        stopSelf()
    }

    override fun onDestroy() {
        // The teardown runs only if still watching, so a stop that already ran is not repeated;
        // the thread is quit either way.
        if (watching) stopWatch("destroyed")
        thread?.quitSafely()
        super.onDestroy()
    }

    companion object {
        const val POLL_MS = 20_000L
        const val MAX_DELAY_MS = 300_000L

        @JvmField
        val vibratePattern = longArrayOf(0L, 400L, 200L, 400L)

        /** Set while the watch runs; the poll loop ends once it is cleared. */
        @JvmField @Volatile
        var watching = false

        @JvmStatic
        fun start(context: Context) {
            // The service must then call startForeground promptly, which onStartCommand does, or
            // else it stops itself.
            ContextCompat.startForegroundService(context, Intent(context, JobWatchService::class.java))
        }
    }
}
