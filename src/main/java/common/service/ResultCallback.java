package common.service;

import com.google.android.gms.common.ConnectionResult;

public final class ResultCallback extends CallbackBase {
    public final com.google.android.gms.common.internal.a_2 client;

    /**
     * onlyAccount is only passed to the base class. This class never reads it.
     */
    public ResultCallback(com.google.android.gms.common.internal.a_2 client, int onlyAccount) {
        super(client, onlyAccount, null);
        this.client = client;
    }

    @Override
    public final void handleResult(ConnectionResult pair) {
        com.google.android.gms.common.internal.a_2 client = this.client;
        client.i.onReportServiceBinding(pair);
        System.currentTimeMillis();
    }

    @Override
    public final boolean handleSuccess() {
        // Success goes through the same client path as handleResult, using the SUCCESS outcome.
        this.client.i.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
