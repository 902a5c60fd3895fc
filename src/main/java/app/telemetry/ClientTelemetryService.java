package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.telemetry.TelemetryServiceProxy;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import common.service.TelemetryOptions;

public final class ClientTelemetryService extends GmsClient<TelemetryServiceProxy> {

    public final TelemetryOptions config;
    /** The progress callbacks that connect() was last given; BaseGmsClient keeps its own field out of reach. */
    public BaseGmsClient.ConnectionProgressReportCallbacks progressCallbacks;

    public ClientTelemetryService(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            TelemetryOptions config,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        // config is kept only here; the superclass never sees it, and getGetServiceRequestExtraArgs()
        // reads it on each call.
        this.config = config;
    }

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        this.progressCallbacks = callbacks;
        super.connect(callbacks);
    }

    /** Minimum Play services version for this service. */
    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final String getServiceDescriptor() {
        // Must stay identical to the descriptor used in createServiceInterface(); otherwise the
        // local-interface lookup never matches.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL;
    }

    /** Extra arguments; carries the API name when one is set. */
    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        TelemetryOptions telemetryConfig = this.config;
        // Dereferencing config throws NullPointerException when it is null, before any bundle is
        // built.
        telemetryConfig.getClass();
        Bundle bundle = new Bundle();
        String api = telemetryConfig.apiName;
        // With no API name the bundle is returned empty, never with a null "api" entry.
        if (api != null) bundle.putString("api", api);
        return bundle;
    }

    /** Wraps the binder in the service interface, reusing a local one when present. */
    @Override
    public final TelemetryServiceProxy createServiceInterface(IBinder iBinder) {
        // A null binder yields null instead of a wrapper.
        if (iBinder == null) return null;
        IInterface remote = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return remote instanceof TelemetryServiceProxy
                ? (TelemetryServiceProxy) remote
                : new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
}
