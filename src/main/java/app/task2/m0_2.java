package app.task2;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.telemetry.ClientTelemetryService;
import app.telemetry.a_2;

/**
 * Holder: the remote call TelemetryClient.sendTelemetry runs on its connected client (the AAR's
 * own is not public): it logs the payload through the service proxy, then completes the task.
 */
public final class m0_2 implements RemoteCall<ClientTelemetryService, TaskCompletionSource<Void>> {
    public final TelemetryData payload;

    /** kind: the first commit passes 19; only this call is built, so it is not kept. */
    public m0_2(int kind, TelemetryData payload) {
        this.payload = payload;
    }

    @Override
    public void accept(ClientTelemetryService client, TaskCompletionSource<Void> result) throws RemoteException {
        ((a_2) client.getService()).log(payload);
        result.setResult(null);
    }
}
