/*
 * Client for the telemetry service built on GoogleApi. The static API pairs a new ClientKey with
 * TelemetryClientBuilder. sendTelemetry wraps one payload in a TelemetryLogCall and sends it as a
 * best-effort write.
 */
package app.telemetry;

import android.content.Context;

import app.telemetry.TelemetryClientBuilder;

import app.telemetry.TelemetryLogCall;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi {

    public static final Api API;

    static {
        Api.ClientKey clientKey = new Api.ClientKey();
        TelemetryClientBuilder builder = new TelemetryClientBuilder();
        // The ClientKey is created once, with the API, and stays the same for the life of the
        // class.
        API = new Api("ClientTelemetry.API", builder, clientKey);
    }

    public TelemetryClient(Context context, Api api, Api.ApiOptions options, GoogleApi.Settings settings) {
        super(context, api, options, settings);
    }

    /** Issues an API call carrying the payload and returns its task. */
    public final Task sendTelemetry(TelemetryData payload) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setMethodKey(0);
        // The call needs the CLIENT_TELEMETRY feature on the service side. With auto-resolve off
        // on the next line, the service is not asked to supply a missing feature.
        builder.setFeatures(new Feature[]{TelemetryFeatures.CLIENT_TELEMETRY});
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryLogCall(payload));
        // The call is sent through doBestEffortWrite, and the task it returns is handed straight
        // back to the caller.
        return doBestEffortWrite(builder.build());
    }
}
