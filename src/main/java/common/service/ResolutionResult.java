/*
 * Parcelable with a telemetry configuration, two flags, a version number and two optional int
 * arrays. writeToParcel lays them out as fields 1 to 6 inside one outer object header.
 */
package common.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.sensor.Checks;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import creators.ParcelCreator;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ResolutionResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolutionResult> CREATOR = new ParcelCreator(19);

    public final RootTelemetryConfiguration status;
    public final boolean hasResolution;
    public final boolean canRetry;
    public final int[] featureIds;
    public final int version;
    public final int[] skipIds;

    public ResolutionResult(RootTelemetryConfiguration status, boolean hasResolution, boolean canRetry, int[] featureIds, int version, int[] skipIds) {
        this.status = status;
        this.hasResolution = hasResolution;
        this.canRetry = canRetry;
        this.featureIds = featureIds;
        this.version = version;
        this.skipIds = skipIds;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = Checks.beginObjectHeader(dest, 20293);
        // Field 1 is the nested RootTelemetryConfiguration, written through
        // Checks.writeParcelable.
        Checks.writeParcelable(dest, 1, this.status, flags);
        Checks.writeHeader(dest, 2, 4);
        // Booleans go into the parcel as the int 1 for true or 0 for false, each after a 4-byte
        // header.
        dest.writeInt(this.hasResolution ? 1 : 0);
        Checks.writeHeader(dest, 3, 4);
        dest.writeInt(this.canRetry ? 1 : 0);
        int[] featureIds = this.featureIds;
        // Field 4 is written only when the array is non-null. A null array leaves no field 4 in
        // the parcel at all, which is not the same as an empty array.
        if (featureIds != null) {
            int featureIdsStart = Checks.beginObjectHeader(dest, 4);
            dest.writeIntArray(featureIds);
            Checks.finishObjectHeader(dest, featureIdsStart);
        }
        Checks.writeHeader(dest, 5, 4);
        // Field 5 is the version as a plain 4-byte int.
        dest.writeInt(this.version);
        int[] skipIds = this.skipIds;
        // Field 6 follows the same rule as field 4: it is skipped entirely when null.
        if (skipIds != null) {
            int skipIdsStart = Checks.beginObjectHeader(dest, 6);
            dest.writeIntArray(skipIds);
            Checks.finishObjectHeader(dest, skipIdsStart);
        }
        Checks.finishObjectHeader(dest, start);
    }
}
