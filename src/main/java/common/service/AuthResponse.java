/*
 * Parcelable reply that carries an extras Bundle, an array of Feature entries, a result code and a
 * nested ResolutionResult. writeToParcel writes them under field ids 1 to 4 inside one outer
 * object header. CREATOR supplies the reading side.
 */
package common.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.sensor.Checks;

import com.google.android.gms.common.Feature;
import creators.ParcelCreator;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class AuthResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthResponse> CREATOR = new ParcelCreator(18);

    public Bundle extras;
    public Feature[] entries;
    public int resultCode;
    public ResolutionResult resolution;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The outer header start is kept so finishObjectHeader can close it after all fields are
        // written.
        int start = Checks.beginObjectHeader(dest, 20293);
        Bundle bundle = this.extras;
        // Extras are written only when non-null, so a null Bundle is absent from the parcel
        // instead of stored empty.
        if (bundle != null) {
            int bundleStart = Checks.beginObjectHeader(dest, 1);
            dest.writeBundle(bundle);
            Checks.finishObjectHeader(dest, bundleStart);
        }
        Checks.writeTypedArray(dest, 2, this.entries, flags);
        // Field 3 gets a header declaring 4 bytes, followed by the int itself.
        Checks.writeHeader(dest, 3, 4);
        dest.writeInt(this.resultCode);
        Checks.writeParcelable(dest, 4, this.resolution, flags);
        Checks.finishObjectHeader(dest, start);
    }
}
