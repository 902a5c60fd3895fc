/*
 * Gathers static helpers in one abstract class. The null and equality checks forward to Kotlin's
 * Intrinsics, so they fail with Kotlin's own exceptions. The parcel helpers write SafeParcel field
 * headers, mostly through SafeParcelWriter.
 */
package app.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared checks: Kotlin's null and equality intrinsics, and the safe-parcel field writers.
 */
public abstract class Checks {

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /**
     * The same check as checkNotNullParameter under a second name.
     */
    public static void requireNotNullParam(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void requireNotNullValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Null-safe: two nulls are equal; otherwise first.equals(second) decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwUninitializedPropertyAccessException(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    /** Starts a variable-length field (or, with id 20293, the object itself); returns where its data starts. */
    public static int beginObjectHeader(Parcel dest, int id) {
        // 0xFFFF in the high half marks a length-prefixed field. The 0 after it is a placeholder
        // that finishObjectHeader later overwrites with the byte count from the returned start.
        // Example: id 2 gives 0xFFFF0002.
        dest.writeInt(0xFFFF0000 | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    public static void finishObjectHeader(Parcel dest, int start) {
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    /** Header of a fixed-size field. */
    public static void writeHeader(Parcel dest, int id, int size) {
        // Example: id 3 with size 4 gives 0x00040003. Size must stay below 0xFFFF, which would
        // read as a length-prefixed header.
        dest.writeInt(size << 16 | id);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags) {
        SafeParcelWriter.writeParcelable(dest, id, value, flags, false);
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel dest, int id, T[] values, int flags) {
        SafeParcelWriter.writeTypedArray(dest, id, values, flags, false);
    }

    public static void writeString(Parcel dest, int id, String value) {
        SafeParcelWriter.writeString(dest, id, value, false);
    }
}
