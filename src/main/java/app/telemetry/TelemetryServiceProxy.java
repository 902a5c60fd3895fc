/*
 * Marshals the log call by hand: the interface token, then a presence flag, then the
 * TelemetryData's own fields, sent as transaction code 1. Being one-way, the call passes no reply
 * parcel, and transact returns without waiting for the service, so success means only that the
 * call was sent. The request parcel is recycled in finally, even when transact throws.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * The binder proxy of the client telemetry service (the AAR's own is not public).
 * log sends a TelemetryData to the service as one-way call 1 under the service descriptor.
 */
public final class TelemetryServiceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public TelemetryServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void log(TelemetryData data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        // 1 marks a present parcelable, as the receiving side expects.
        parcel.writeInt(1);
        data.writeToParcel(parcel, 0);
        try {
            remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }
}
