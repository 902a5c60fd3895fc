/*
 * Gives connection-result callbacks one type with two abstract hooks and no state of its own.
 * Subclasses decide what reporting a failed result does and what handleSuccess returns.
 */
package common.service;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * The base of a client's connection-result callbacks (the AAR's own is not public):
 * handleResult takes a result to report, handleSuccess reports success and says whether it did.
 */
public abstract class CallbackBase {

    /** The client, status code and extras are what the library's base keeps; nothing here reads them. */
    protected CallbackBase(BaseGmsClient<?> client, int statusCode, Bundle extras) {
    }

    public abstract void handleResult(ConnectionResult result);

    public abstract boolean handleSuccess();
}
