package common.service;

import com.google.android.gms.common.api.Api;

/**
 * Holder: the options of the telemetry API. b is the API name, or null for none; the real
 * TelemetryLoggingOptions keeps it private.
 */
public final class m_2 implements Api.ApiOptions.Optional {
    public final String b;

    public m_2(String b) {
        this.b = b;
    }
}
