package g1;

import com.google.android.gms.common.Feature;

/**
 * Holder: the CLIENT_TELEMETRY feature (version 1) and an array holding just it; the AAR keeps
 * them under obfuscated names.
 */
public final class d_2 {
    public static final Feature a = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] b = {a};

    private d_2() {
    }
}
