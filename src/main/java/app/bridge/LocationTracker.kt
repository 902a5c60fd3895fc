package app.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.common.Clock
import app.common.Codecs
import app.recorder.SampleRecorder

/** Holds the active location registrations and turns platform fixes into [LocationFix] samples. */
class LocationTracker(
    val context: Context,
    val sink: (LocationFix) -> Unit,
) {
    // Registration with the recorder client, if any.
    var locationListener: LocationCallback? = null

    // Registration with the platform LocationManager, if any.
    var sampleCallback: LocationHolder? = null

    fun stopUpdates() {
        locationListener?.let { runCatching { SampleRecorder(context, SampleRecorder.config, Codecs.standard, Clock.standard).record(it) } }; locationListener = null
        sampleCallback?.let { lm ->
            runCatching { (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(lm) }
        }
        sampleCallback = null
    }

    companion object {
        @JvmStatic
        fun toSample(loc: Location): LocationFix {
            val ageNanos = SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos
            val ageNtoMs = when (ageNanos < 0L) {
                true -> 0L
                false -> ageNanos
            } / 1_000_000L
            return LocationFix(
                lat = loc.latitude,
                lon = loc.longitude,
                accM = if (loc.hasAccuracy()) loc.accuracy else 0.0f,
                bearing = if (loc.hasBearing()) loc.bearing else null,
                speed = if (loc.hasSpeed()) loc.speed else null,
                timestampMs = SystemClock.elapsedRealtime() - ageNtoMs,
            )
        }
    }
}
