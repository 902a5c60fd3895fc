package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import common.service.m_2;

/**
 * Holder: the client builder of TelemetryClient.API (the AAR's own is not public). It builds a
 * ClientTelemetryService with the API's options.
 */
public final class c_2 extends Api.AbstractClientBuilder<ClientTelemetryService, m_2> {

    /** kind: the first commit passes 0; only this builder is built, so it is not kept. */
    public c_2(int kind) {
    }

    @Override
    public ClientTelemetryService buildClient(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            m_2 options,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        return new ClientTelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
