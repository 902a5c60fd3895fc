package app.telemetry;

import com.google.android.gms.common.api.Api;
import com.google.protobuf.CodedOutputStream;

public abstract class ValueUtils {

    /** Maps an index (1..5) to a value. Throws NPE for indices outside 1..5. */
    public static long mapIndexToValue(int index) {
        switch (index) {
            // The result is always index minus one; for example, 3 maps to 2.
            case 1: return 0L;
            case 2: return 1L;
            case 3: return 2L;
            case 4: return 3L;
            case 5: return 4L;
            default:
                // Throwing a null reference raises NullPointerException, so 0, negatives and
                // anything above 5 all fail here.
                throw null;
        }
    }

    /** Sums the varint size of a, and b, c and d. */
    public static int sumOf(int a, int b, int c, int d) {
        // Plain int addition: a total past Integer.MAX_VALUE wraps to a negative value with no
        // error.
        return CodedOutputStream.computeUInt32SizeNoTag(a) + b + c + d;
    }

    /** String concatenation via StringBuilder. */
    public static String concat(String prefix, int value) {
        // A null prefix throws NullPointerException in the StringBuilder constructor.
        return new StringBuilder(prefix).append(value).toString();
    }

    /** Concatenates three strings through a StringBuilder. */
    public static String concat3(String a, String b, String c) {
        // Only a null first argument throws; a null b or c is appended as the text "null".
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /** Returns a StringBuilder seeded with prefix, value, suffix. */
    public static StringBuilder appendAll(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** Always throws ClassCastException. */
    public static void throwClassCast(Object o) {
        throw new ClassCastException();
    }

    /** Throws ClassCastException if argument is non-null. */
    public static void requireNull(Api.ApiOptions o) {
        if (o != null) throw new ClassCastException();
    }

    /** Throws ClassCastException if argument is non-null. */
    public static void requireNullAny(Object o) {
        if (o != null) throw new ClassCastException();
    }
}
