package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.telemetry.a_2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import common.service.m_2;

public final class ClientTelemetryService extends com.google.android.gms.common.internal.a_2 {

    public final m_2 config;

    public ClientTelemetryService(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            m_2 config,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        // config is kept only here; the superclass never sees it, and l() reads it on each call.
        this.config = config;
    }

    /** Minimum Play services version for this service. */
    @Override
    public final int h() {
        return 203400000;
    }

    @Override
    public final String n() {
        // Must stay identical to the descriptor used in i(); otherwise the local-interface lookup
        // never matches.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String o() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean p() {
        return true;
    }

    @Override
    public final Feature[] j() {
        return g1.d_2.b;
    }

    /** Extra arguments; carries the API name when one is set. */
    @Override
    public final Bundle l() {
        m_2 telemetryConfig = this.config;
        // Dereferencing config throws NullPointerException when it is null, before any bundle is
        // built.
        telemetryConfig.getClass();
        Bundle bundle = new Bundle();
        String api = telemetryConfig.b;
        // With no API name the bundle is returned empty, never with a null "api" entry.
        if (api != null) bundle.putString("api", api);
        return bundle;
    }

    /** Wraps the binder in the service interface, reusing a local one when present. */
    @Override
    public final IInterface i(IBinder iBinder) {
        // A null binder yields null instead of a wrapper.
        if (iBinder == null) return null;
        IInterface remote = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return remote instanceof a_2
                ? (a_2) remote
                : new a_2(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }
}
