/*
 * Immutable value for one position: latitude, longitude, accuracy, a nullable heading and speed,
 * and a millisecond time stamp. equals compares every field, and hashCode folds all six into one
 * int with the usual multiply-by-31 chain.
 */
package app.bridge;

import app.sensor.Checks;

/**
 * One reported position with optional heading and speed.
 */
public final class LocationFix {
    public final double lat;
    public final double lng;
    public final float accuracy;
    public final Float heading;
    public final Float speed;
    /**
     * Milliseconds, compared exactly in equals.
     */
    public final long atElapsedMs;

    public LocationFix(double lat, double lng, float accuracy, Float heading, Float speed, long atElapsedMs) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.heading = heading;
        this.speed = speed;
        this.atElapsedMs = atElapsedMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationFix)) {
            return false;
        }
        LocationFix other = (LocationFix) o;
        // Double.compare counts NaN as equal to NaN and tells 0.0 apart from -0.0, unlike the ==
        // operator.
        if (Double.compare(this.lat, other.lat) != 0) {
            return false;
        }
        if (Double.compare(lng, other.lng) != 0) {
            return false;
        }
        if (Float.compare(accuracy, other.accuracy) != 0) {
            return false;
        }
        // Checks.areEqual is used because heading and speed may be null. Two null headings count
        // as equal.
        if (!Checks.areEqual(heading, other.heading)) {
            return false;
        }
        if (!Checks.areEqual(speed, other.speed)) {
            return false;
        }
        return atElapsedMs == other.atElapsedMs;
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field's hash and multiplies by 31, and the time stamp is added
        // last without a multiply. A null heading or speed contributes 0, so two fixes that differ
        // only by null versus a heading whose hash is 0 share a hash but are still unequal.
        int result = Double.hashCode(lat) * 31;
        result = (Double.hashCode(lng) + result) * 31;
        result = (Float.hashCode(accuracy) + result) * 31;
        Float heading = this.heading;
        result = (result + (heading == null ? 0 : heading.hashCode())) * 31;
        Float speed = this.speed;
        result = (result + (speed != null ? speed.hashCode() : 0)) * 31;
        return Long.hashCode(atElapsedMs) + result;
    }

    @Override
    public final String toString() {
        return "RiderPoint(lat=" + lat + ", lng=" + lng + ", accuracy=" + accuracy + ", heading=" + heading
                + ", speed=" + speed + ", atElapsedMs=" + atElapsedMs + ")";
    }
}
