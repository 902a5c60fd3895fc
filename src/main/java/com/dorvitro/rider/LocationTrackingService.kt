/*
 * Tracks the rider's position as a foreground service while a session exists and the "job_active"
 * preference is set. Fixes come from the fused provider when Play services are available,
 * otherwise from LocationManager's network and GPS providers, with callbacks on the main looper. A
 * TickTask on the "rider-loc" HandlerThread uploads the newest fix every 15 s and checks the job
 * feed at most once a minute, so network calls stay off the main thread. stopTracking tears
 * everything down and clears the shared active flag, which stops TickTask from reposting.
 */
package com.dorvitro.rider

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.bridge.ForwardingCallback
import app.bridge.LocationFix
import app.bridge.LocationHolder
import app.bridge.LocationTracker
import app.bridge.NetworkWatcher
import app.bridge.LocationCallback as ProviderListener
import app.bridge.SessionStore
import app.compat.ForegroundCompat
import app.net.HttpClient
import app.notification.NotificationChannels
import app.task.TickTask
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONObject

/**
 * Foreground service that posts the rider's location while a job is on the road. It stops
 * itself when no tracked job remains, when the session is rejected (401) or on the "stop"
 * action.
 */
class LocationTrackingService : Service() {
    /**
     * Set in onCreate; using it before then throws.
     */
    lateinit var store: SessionStore
    lateinit var worker: Handler
    /**
     * Kind 7 sends this task to TickTask's location branch; the same instance is reposted each
     * time, so removeCallbacksAndMessages(null) cancels the whole chain.
     */
    val tickTask = TickTask(7, this)
    var thread: HandlerThread? = null
    /**
     * Non-null once updates are registered; this is how a repeated start command is told apart
     * from the first.
     */
    var locationSession: LocationTracker? = null
    // elapsedRealtime of the last feed check.
    var lastFeedTime = 0L
    /**
     * Created by TickTask on first use and released in stopTracking.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Stored only when registration succeeded, so stopTracking never unregisters a callback that
     * was not registered.
     */
    var networkCallback: NetworkWatcher? = null
    // The newest fix from the location callback.
    @JvmField
    @Volatile var lastFix: LocationFix? = null
    // The last fix whose upload got no response.
    @JvmField
    @Volatile var pendingFix: LocationFix? = null

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = SessionStore.get(this)
        // The thread must be started before its looper is read on the next line; onDestroy quits
        // it.
        thread = HandlerThread("rider-loc").also { it.start() }
        worker = Handler(thread!!.looper)
    }

    /**
     * A null intent, as on a sticky restart, goes through the same checks as a normal start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is handled before any other check, so it works even without a session.
        if (intent?.action == ACTION_STOP) {
            stopTracking("stop")
            return START_NOT_STICKY
        }
        // Only track while there is a session, a job on the road and tracking is allowed.
        if (!store.hasSession() || !store.prefs.getBoolean("job_active", false) || !hasLocationPermission(this)) {
            // stopTracking calls stopSelf, and START_NOT_STICKY keeps the system from restarting
            // the service.
            stopTracking("nothing to do")
            return START_NOT_STICKY
        }
        try {
            val n = buildNotification()
            // On SDK 29 and later the start goes through ForegroundCompat. Both paths use
            // notification id 4101, which updateNotification reuses so the notice is replaced, not
            // duplicated.
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startLocationTracking(this, n)
            } else {
                startForeground(4101, n)
            }
        } catch (e: Exception) {
            // Starting the foreground service can be refused; stop instead of crashing.
            Log.w("RiderTracking", "startForeground refused", e)
            stopTracking("foreground refused")
            return START_NOT_STICKY
        }
        // Set only after the foreground start succeeded; TickTask reads it before each repost.
        active = true
        // A later start command with updates already running only refreshes the notification.
        if (locationSession == null) {
            val session = LocationTracker(this, ForwardingCallback(1, this))
            val context = session.context
            session.stopUpdates()
            // Any exception from the availability check counts as Play services missing.
            val playServices = runCatching {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            }.getOrDefault(false)
            var fused = false
            if (playServices) {
                try {
                    // Balanced power with a 15 s interval, updates no sooner than 7.5 s apart and
                    // only after at least 30 m of movement.
                    val req = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 15_000L)
                        .setMinUpdateIntervalMillis(7_500L)
                        .setMinUpdateDistanceMeters(30f)
                        .build()
                    val cb = LocationHolder(session)
                    val client = LocationServices.getFusedLocationProviderClient(context)
                    client.requestLocationUpdates(req, cb, Looper.getMainLooper())
                    // The cached last location seeds the session without waiting for the first
                    // update.
                    client.lastLocation.addOnSuccessListener(ForwardingCallback(0, session))
                    session.sampleCallback = cb
                    // Reached only if every call above succeeded; any exception leaves fused false
                    // so the LocationManager path runs.
                    fused = true
                } catch (e: Exception) {
                    Log.w("RiderLocation", "fused failed, falling back to LocationManager", e)
                }
            }
            if (!fused) {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val listener = ProviderListener(session)
                // Each enabled provider gets the same listener with the same 15 s / 30 m limits; a
                // failing provider is logged and the other is still tried.
                for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                    val available = runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
                    if (available) {
                        runCatching {
                            lm.requestLocationUpdates(provider, 15_000L, 30f, listener, Looper.getMainLooper())
                            lm.getLastKnownLocation(provider)?.let { session.sink(LocationTracker.toSample(it)) }
                        }.onFailure { Log.w("RiderLocation", "requestLocationUpdates($provider) failed", it) }
                    }
                }
                session.locationListener = listener
            }
            locationSession = session
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netCb = NetworkWatcher(this, 1)
            // If registration throws, networkCallback stays null.
            runCatching { cm.registerDefaultNetworkCallback(netCb) }.onSuccess { networkCallback = netCb }
            // Queued ticks are cleared before the first one is posted 2 s later, so only one tick
            // chain runs.
            worker.removeCallbacksAndMessages(null)
            worker.postDelayed(tickTask, 2_000L)
        } else {
            updateNotification()
        }
        // The system may restart the service after killing it, which redelivers a null intent.
        return START_STICKY
    }

    // Posts the newest fix if it is at most ten minutes old.
    fun sendLatestFix() {
        // Returns without sending when the host, token or fix is missing.
        val base = store.getHost() ?: return
        val token = store.getToken() ?: return
        val fix = lastFix ?: return
        // Fixes older than ten minutes are skipped: a fix taken at elapsed 1 000 000 ms, checked
        // at 1 700 000 ms, is 700 s old and is not sent.
        if (SystemClock.elapsedRealtime() - fix.atElapsedMs > 600_000L) return
        val body = JSONObject().put("lat", fix.lat).put("lng", fix.lng).put("accuracy", fix.accuracy)
            .put("source", "android")
        // Heading and speed are sent only when present.
        fix.heading?.let { body.put("heading", it.toDouble()) }
        fix.speed?.let { body.put("speed", it.toDouble()) }
        val code = HttpClient.request("$base/api/rider/location", "POST", token, body.toString()).code
        // Code 0 keeps the fix in pendingFix. Any other non-2xx code besides 401 and 409, such as
        // 500, falls through and clears pendingFix as a success does.
        if (code !in 200..299) {
            if (code == 0) {
                pendingFix = fix
                return
            }
            if (code == 401) {
                store.clearSession()
                stopTracking("401")
                return
            }
            if (code == 409) {
                // A job signal within the last 45 s skips the refresh; fetchJobs may itself stop
                // tracking.
                if (!hasRecentJobSignal()) fetchJobs()
                return
            }
        }
        pendingFix = null
    }

    // Checks the job feed; stops tracking once no tracked job remains, else refreshes the label.
    fun fetchJobs() {
        // Set before any early return, so a missing host or a failed request still waits another
        // minute.
        lastFeedTime = SystemClock.elapsedRealtime()
        val base = store.getHost() ?: return
        val token = store.getToken() ?: return
        val r = HttpClient.request("$base/api/rider/feed", "GET", token, null)
        if (r.code == 401) {
            store.clearSession()
            stopTracking("401")
            return
        }
        // A non-2xx code other than 401 leaves all state as it was.
        if (r.code !in 200..299) return
        // A missing "jobs" array gives an empty list, while malformed JSON gives null and returns
        // with no change. Jobs with status picked_up and order A1 plus arrived and order B2 give
        // the label "A1, B2".
        val jobs = runCatching {
            val arr = JSONObject(r.body).optJSONArray("jobs")
            (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                .filter { it.optString("status") in jobStatuses }
                .map { it.optString("order_number") }
        }.getOrNull() ?: return
        if (jobs.isEmpty()) {
            // A recent job signal acts as a 45 s grace period before stopping.
            if (hasRecentJobSignal()) return
            // Clearing the flag makes a later start command stop at once as well.
            store.prefs.edit().putBoolean("job_active", false).apply()
            stopTracking("no job on the road")
        } else {
            val label = jobs.joinToString(", ")
            // The preference and notification are touched only when the label changed.
            if (label != (store.prefs.getString("job_label", "") ?: "")) {
                store.prefs.edit().putString("job_label", label).apply()
                updateNotification()
            }
        }
    }

    /**
     * Compares wall-clock ms; with no stored signal the default 0 makes this false, and a signal
     * sent 10 000 ms ago makes it true.
     */
    fun hasRecentJobSignal(): Boolean {
        val sentAt = store.prefs.getLong("job_signal_at", 0L)
        return System.currentTimeMillis() - sentAt < 45_000L
    }

    /**
     * Failures are ignored; it reposts under id 4101 to replace the foreground notice.
     */
    fun updateNotification() {
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(4101, buildNotification())
        }
    }

    fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on SDK 26 and later only when it is missing.
        if (Build.VERSION.SDK_INT >= 26 && NotificationChannels.getTrackingChannel(nm) == null) {
            NotificationChannels.noOp()
            nm.createNotificationChannel(NotificationChannels.createTrackingChannel())
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, RiderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A blank label gives null, so the title gets no " · " suffix.
        val label = store.prefs.getString("job_label", "").orEmpty().takeUnless { it.isBlank() }
        val title = "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e2a\u0e48\u0e07\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e43\u0e2b\u0e49\u0e23\u0e49\u0e32\u0e19\u0e41\u0e25\u0e30\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32" +
            label?.let { " \u00b7 $it" }.orEmpty()
        val b = NotificationCompat.Builder(this, "rider_tracking")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText("\u0e2b\u0e22\u0e38\u0e14\u0e40\u0e2d\u0e07\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2a\u0e48\u0e07\u0e07\u0e32\u0e19\u0e40\u0e2a\u0e23\u0e47\u0e08")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        return b.build()
    }

    /**
     * Each step is guarded, so this can run from the main thread or from the worker via fetchJobs
     * or sendLatestFix.
     */
    fun stopTracking(reason: String) {
        Log.i("RiderTracking", "stop: $reason")
        active = false
        locationSession?.stopUpdates()
        locationSession = null
        networkCallback?.let {
            runCatching {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
        // The check avoids an exception if worker was never set.
        if (::worker.isInitialized) worker.removeCallbacksAndMessages(null)
        runCatching {
            val wl = wakeLock
            if (wl != null && wl.isHeld) wl.release()
        }
        // Removes the notification; stopSelf then leads to onDestroy, where active is already
        // false, so no second stop runs.
        runCatching { stopForeground(true) }
        stopSelf()
    }

    /**
     * active is still true here only if the service is destroyed without stopTracking having run.
     */
    override fun onDestroy() {
        if (active) stopTracking("destroyed")
        thread?.quitSafely()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "stop"
        // Job statuses that keep tracking going.
        @JvmField val jobStatuses = linkedSetOf("picked_up", "arrived")
        /**
         * Volatile because it is written from both the main thread and the worker thread and read
         * by TickTask.
         */
        @JvmField
        @Volatile
        var active = false

        /**
         * Either fine or coarse location is enough.
         */
        @JvmStatic
        fun hasLocationPermission(context: Context): Boolean =
            listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /**
         * startForegroundService requires the service to call startForeground soon after;
         * onStartCommand does so or stops itself.
         */
        @JvmStatic
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationTrackingService::class.java))
        }

        /**
         * The stop is delivered as a start command carrying the stop action; any exception from
         * startService is swallowed.
         */
        @JvmStatic
        fun stop(context: Context) {
            runCatching { context.startService(Intent(context, LocationTrackingService::class.java).setAction(ACTION_STOP)) }
        }
    }
}
