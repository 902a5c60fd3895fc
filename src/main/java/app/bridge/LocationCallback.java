/*
 * Platform LocationListener that converts each location update with LocationTracker.toSample and
 * passes it to its owner's sink. Provider enable, disable and status events are only null-checked
 * and otherwise ignored.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.sensor.Checks;

public final class LocationCallback implements LocationListener {
    public final LocationTracker owner;

    public LocationCallback(LocationTracker owner) {
        this.owner = owner;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location loc) {
        Checks.checkNotNullParameter(loc, "loc");
        // Every update is forwarded as it arrives; this listener does no filtering or buffering.
        this.owner.sink.invoke(LocationTracker.toSample(loc));
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
        Checks.checkNotNullParameter(provider, "p");
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
        Checks.checkNotNullParameter(provider, "p");
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
