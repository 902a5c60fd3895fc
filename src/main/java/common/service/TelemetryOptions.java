/*
 * As an Optional options type, the API can be requested with these options or with none.
 */
package common.service;

import com.google.android.gms.common.api.Api;

/**
 * The options of the telemetry API: the API name, or null for none; the real
 * TelemetryLoggingOptions keeps it private.
 */
public final class TelemetryOptions implements Api.ApiOptions.Optional {
    public final String apiName;

    public TelemetryOptions(String apiName) {
        this.apiName = apiName;
    }
}
