package app.bridge;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * The fused provider's callback for a LocationTracker: each fix goes to the tracker's sink.
 */
public final class LocationHolder extends LocationCallback {
    public final LocationTracker tracker;

    public LocationHolder(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        Location loc = result.getLastLocation();
        if (loc != null) {
            tracker.sink.invoke(LocationTracker.toSample(loc));
        }
    }
}
