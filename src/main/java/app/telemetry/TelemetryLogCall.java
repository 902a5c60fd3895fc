/*
 * Holds one TelemetryData. When the connected client runs this call, it sends the payload through
 * the client's service and then resolves the task with null. If log throws RemoteException,
 * setResult is skipped and the exception goes back to the caller of accept.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The remote call TelemetryClient.sendTelemetry runs on its connected client (the AAR's own is
 * not public): it logs the payload through the service proxy, then completes the task.
 */
public final class TelemetryLogCall implements RemoteCall<ClientTelemetryService, TaskCompletionSource<Void>> {
    public final TelemetryData payload;

    public TelemetryLogCall(TelemetryData payload) {
        this.payload = payload;
    }

    @Override
    public void accept(ClientTelemetryService client, TaskCompletionSource<Void> result) throws RemoteException {
        client.getService().log(payload);
        result.setResult(null);
    }
}
