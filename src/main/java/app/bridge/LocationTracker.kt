/*
 * Keeps the two kinds of location registration a caller may hold, and converts platform Location
 * objects into LocationFix values stamped on the elapsed-realtime clock. stopUpdates releases
 * whichever registrations exist, and toSample is static and needs no instance.
 */
package app.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.google.android.gms.location.LocationServices

/** Holds the active location registrations and turns platform fixes into [LocationFix] samples. */
class LocationTracker(
    val context: Context,
    @JvmField val sink: (LocationFix) -> Any?,
) {
    // Registration with the platform LocationManager, if any.
    var locationListener: LocationCallback? = null

    // Registration with the fused location client, if any.
    var sampleCallback: LocationHolder? = null

    fun stopUpdates() {
        // Removal errors are swallowed by runCatching and each field is cleared anyway, so a
        // second call, or a call with nothing registered, does nothing.
        sampleCallback?.let { runCatching { LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(it) } }; sampleCallback = null
        locationListener?.let { listener ->
            runCatching { (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener) }
        }
        locationListener = null
    }

    companion object {
        @JvmStatic
        fun toSample(loc: Location): LocationFix {
            val ageNanos = SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos
            // A negative age, where the fix clock is ahead of now, is clamped to zero before the
            // nanoseconds are cut to whole milliseconds, so a fix 2,500,000 ns old gives 2 ms.
            val ageMs = when (ageNanos < 0L) {
                true -> 0L
                false -> ageNanos
            } / 1_000_000L
            // Missing accuracy becomes 0 and missing bearing or speed becomes null, and the time
            // is now minus the age: elapsed 10,000 ms with an age of 2 ms gives 9,998.
            return LocationFix(
                loc.latitude,
                loc.longitude,
                if (loc.hasAccuracy()) loc.accuracy else 0.0f,
                if (loc.hasBearing()) loc.bearing else null,
                if (loc.hasSpeed()) loc.speed else null,
                SystemClock.elapsedRealtime() - ageMs,
            )
        }
    }
}
