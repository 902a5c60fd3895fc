/*
 * Rebuilds one of three classes from a SafeParcel object, with the class chosen by the kind fixed
 * at construction. createFromParcel finds the object's end from its header, then reads fields one
 * header at a time. It keeps each field whose id belongs to this kind in a local, skips the rest,
 * and builds the object from those locals at the end. Since one loop serves all three kinds, a
 * field id has meaning only together with kind, and ids missing from the parcel leave their locals
 * at the defaults.
 */
package creators;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import common.service.AuthResponse;
import common.service.ResolutionResult;
import common.service.ScopeEntry;

/**
 * The one CREATOR of the project's safe-parcel types, by kind: 12 ScopeEntry, 18 AuthResponse,
 * 19 ResolutionResult. It reads back, through gms SafeParcelReader, the fields their writeToParcel
 * wrote; a field left out keeps its default (null, 0 or false).
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        // Expects the object header (id 20293, as Checks.beginObjectHeader writes) and returns the
        // position just past the object; any other header makes it throw.
        int end = SafeParcelReader.validateObjectHeader(in);
        Bundle extras = null;
        Feature[] entries = null;
        ResolutionResult resolution = null;
        RootTelemetryConfiguration status = null;
        String scope = null;
        int[] featureIds = null;
        int[] skipIds = null;
        boolean hasResolution = false;
        boolean canRetry = false;
        int level = 0;
        int resultCode = 0;
        int version = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            // The id is the header's low 16 bits; for example, 0x00040003 is field 3 with a 4-byte
            // payload.
            int id = SafeParcelReader.getFieldId(header);
            if (kind == 12 && id == 1) {
                level = SafeParcelReader.readInt(in, header);
            } else if (kind == 12 && id == 2) {
                scope = SafeParcelReader.createString(in, header);
            } else if (kind == 18 && id == 1) {
                extras = SafeParcelReader.createBundle(in, header);
            } else if (kind == 18 && id == 2) {
                entries = SafeParcelReader.createTypedArray(in, header, Feature.CREATOR);
            } else if (kind == 18 && id == 3) {
                resultCode = SafeParcelReader.readInt(in, header);
            } else if (kind == 18 && id == 4) {
                resolution = SafeParcelReader.createParcelable(in, header, ResolutionResult.CREATOR);
            } else if (kind == 19 && id == 1) {
                status = SafeParcelReader.createParcelable(in, header, RootTelemetryConfiguration.CREATOR);
            } else if (kind == 19 && id == 2) {
                hasResolution = SafeParcelReader.readBoolean(in, header);
            } else if (kind == 19 && id == 3) {
                canRetry = SafeParcelReader.readBoolean(in, header);
            } else if (kind == 19 && id == 4) {
                featureIds = SafeParcelReader.createIntArray(in, header);
            } else if (kind == 19 && id == 5) {
                version = SafeParcelReader.readInt(in, header);
            } else if (kind == 19 && id == 6) {
                skipIds = SafeParcelReader.createIntArray(in, header);
            } else {
                // Skipping by the size in the header keeps the loop aligned on the next field.
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Throws if the last field ran past the end that the object header declared.
        SafeParcelReader.ensureAtEnd(in, end);
        if (kind == 12) {
            return new ScopeEntry(scope, level);
        }
        if (kind == 19) {
            return new ResolutionResult(status, hasResolution, canRetry, featureIds, version, skipIds);
        }
        // Every kind other than 12 and 19 ends here, so an unknown kind also yields an
        // AuthResponse.
        AuthResponse response = new AuthResponse();
        response.extras = extras;
        response.entries = entries;
        response.resultCode = resultCode;
        response.resolution = resolution;
        return response;
    }

    @Override
    public Object[] newArray(int size) {
        // Mirrors createFromParcel, with AuthResponse again the fallback for any other kind.
        if (kind == 12) {
            return new ScopeEntry[size];
        }
        return kind == 19 ? new ResolutionResult[size] : new AuthResponse[size];
    }
}
