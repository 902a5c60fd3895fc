package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/**
 * Holder: gms GmsClient under the name the project's Play services copies use. Its members
 * h, n, o, p, j, l and i(IBinder) are GmsClient's getMinApkVersion, getServiceDescriptor,
 * getStartServiceAction, getUseDynamicLookup, getApiFeatures, getGetServiceRequestExtraArgs and
 * createServiceInterface under those names. Field i holds the progress callbacks that connect()
 * was last given, which BaseGmsClient keeps in a field that is not public.
 */
public abstract class a_2 extends GmsClient<IInterface> {
    public BaseGmsClient.ConnectionProgressReportCallbacks i;

    protected a_2(
            Context context,
            Looper looper,
            int serviceId,
            ClientSettings clientSettings,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, serviceId, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    public abstract int h();

    public abstract String n();

    public abstract String o();

    public abstract boolean p();

    public abstract Feature[] j();

    public abstract Bundle l();

    public abstract IInterface i(IBinder iBinder);

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        this.i = callbacks;
        super.connect(callbacks);
    }

    @Override
    public int getMinApkVersion() {
        return h();
    }

    @Override
    public String getServiceDescriptor() {
        return n();
    }

    @Override
    public String getStartServiceAction() {
        return o();
    }

    @Override
    public boolean getUseDynamicLookup() {
        return p();
    }

    @Override
    public Feature[] getApiFeatures() {
        return j();
    }

    @Override
    public Bundle getGetServiceRequestExtraArgs() {
        return l();
    }

    @Override
    public IInterface createServiceInterface(IBinder iBinder) {
        return i(iBinder);
    }
}
