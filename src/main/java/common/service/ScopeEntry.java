/*
 * Parcelable pair of an int level and a scope string, written as fields 1 and 2. It is equal to
 * another entry only when both fields match, and it prints as "level:scope".
 */
package common.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.sensor.Checks;

import creators.ParcelCreator;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ScopeEntry extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ScopeEntry> CREATOR = new ParcelCreator(12);
    public final int level;
    public final String scope;

    public ScopeEntry(String scope, int level) {
        this.level = level;
        this.scope = scope;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ScopeEntry)) {
            return false;
        }
        ScopeEntry other = (ScopeEntry) object;
        return other.level == this.level && Objects.equal(other.scope, this.scope);
    }

    @Override
    public final int hashCode() {
        // Only the level is hashed. Entries with equal levels but different scopes share a hash
        // but stay unequal, which keeps hashCode consistent with equals.
        return this.level;
    }

    @Override
    public final String toString() {
        int level = this.level;
        String scope = this.scope;
        // For example, level 2 with scope "x" prints as "2:x".
        return level + ":" + scope;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = Checks.beginObjectHeader(dest, 20293);
        // Field 1 is a 4-byte int, and field 2 the scope string.
        Checks.writeHeader(dest, 1, 4);
        dest.writeInt(this.level);
        Checks.writeString(dest, 2, this.scope);
        Checks.finishObjectHeader(dest, start);
    }
}
