/*
 * Immutable pair of a numeric id and a status string, equal to another row when both the id and
 * the status match.
 */
package app.bridge;

import app.sensor.Checks;

public final class StatusRow {
    public final long id;
    public final String status;

    public StatusRow(String status, long id) {
        this.id = id;
        this.status = status;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StatusRow)) {
            return false;
        }
        StatusRow row = (StatusRow) other;
        return this.id == row.id && Checks.areEqual(this.status, row.status);
    }

    @Override
    public final int hashCode() {
        // Equals 31 * hash(id) + status hash, so status must not be null; for example, id 1 with
        // status "x" gives 31 + 120 = 151.
        return this.status.hashCode() + (Long.hashCode(this.id) * 31);
    }

    @Override
    public final String toString() {
        return "Row(id=" + this.id + ", status=" + this.status + ")";
    }
}
