package app.bridge;

/**
 * Plain holder for a LocationTracker, with no behaviour of its own.
 */
public final class LocationHolder {
    public final LocationTracker tracker;

    public LocationHolder(LocationTracker tracker) {
        this.tracker = tracker;
    }
}
