/*
 * Both fields are built once when the class loads; ALL wraps the single feature for APIs that take
 * an array.
 */
package app.telemetry;

import com.google.android.gms.common.Feature;

/**
 * The CLIENT_TELEMETRY feature (version 1) and an array holding just it; the AAR keeps them
 * under names that are not public.
 */
public final class TelemetryFeatures {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL = {CLIENT_TELEMETRY};

    private TelemetryFeatures() {
    }
}
