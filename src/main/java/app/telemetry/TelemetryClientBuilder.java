/*
 * Lets the telemetry Api create its client. The library calls buildClient when a connection is
 * needed, and every argument it passes, including the TelemetryOptions, goes unchanged into a new
 * ClientTelemetryService.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import common.service.TelemetryOptions;

/**
 * The client builder of TelemetryClient.API (the AAR's own is not public). It builds a
 * ClientTelemetryService with the API's options.
 */
public final class TelemetryClientBuilder extends Api.AbstractClientBuilder<ClientTelemetryService, TelemetryOptions> {

    @Override
    public ClientTelemetryService buildClient(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            TelemetryOptions options,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        // A fresh client is made on every call; nothing is cached here.
        return new ClientTelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
