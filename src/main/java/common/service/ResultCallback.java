/*
 * Callback that forwards connection outcomes to the client's progressCallbacks. A failure passes
 * its ConnectionResult through, and a success reports ConnectionResult.RESULT_SUCCESS.
 */
package common.service;

import app.telemetry.ClientTelemetryService;

import com.google.android.gms.common.ConnectionResult;

public final class ResultCallback extends CallbackBase {
    public final ClientTelemetryService client;

    /**
     * statusCode is only passed to the base class. This class never reads it.
     */
    public ResultCallback(ClientTelemetryService client, int statusCode) {
        super(client, statusCode, null);
        this.client = client;
    }

    @Override
    public final void handleResult(ConnectionResult result) {
        this.client.progressCallbacks.onReportServiceBinding(result);
    }

    @Override
    public final boolean handleSuccess() {
        this.client.progressCallbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
        // true indicates the success was handled.
        return true;
    }
}
