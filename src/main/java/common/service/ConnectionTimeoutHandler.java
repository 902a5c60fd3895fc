/*
 * Handler callback for a connection supervisor that shares its connectionStates map and its
 * locking with ServiceConnectionState. Message 1 is the bind timeout that bind queues, and it
 * turns a still-pending bind into a disconnect. Message 0 unbinds and forgets a connection state
 * once no client connections remain. In both cases message.obj is the ConnectionKey.
 */
package common.service;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Handles message 0 (drop an unused connection) and message 1 (bind timed out).
 */
public final class ConnectionTimeoutHandler implements Handler.Callback {
    public final ConnectionSupervisor owner;

    public ConnectionTimeoutHandler(ConnectionSupervisor owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        if (what != 0) {
            if (what != 1) {
                // Other message codes are left unhandled for the Handler.
                return false;
            }
            // The same lock that guards the service callbacks, so a timeout cannot interleave with
            // onServiceConnected.
            synchronized (owner.connectionStates) {
                ConnectionKey key = (ConnectionKey) message.obj;
                ServiceConnectionState serviceConnectionState = (ServiceConnectionState) owner.connectionStates.get(key);
                // State 3 is set by bind and changed by either service callback. If it is still 3,
                // the service never answered within bindTimeoutMs.
                if (serviceConnectionState != null && serviceConnectionState.state == 3) {
                    Log.e("GmsClientSupervisor",
                            "Timeout waiting for ServiceConnection callback ".concat(String.valueOf(key)),
                            new Exception());
                    ComponentName componentName = serviceConnectionState.componentName;
                    // The component name is null when the service has never called back, so one is
                    // built from the key's package with the class name "unknown".
                    if (componentName == null) {
                        String packageName = key.packageName;
                        Preconditions.checkNotNull(packageName);
                        componentName = new ComponentName(packageName, "unknown");
                    }
                    // Reports the disconnect to every registered connection and sets the state
                    // back to 2.
                    serviceConnectionState.onServiceDisconnected(componentName);
                }
            }
            return true;
        }
        synchronized (owner.connectionStates) {
            ConnectionKey key = (ConnectionKey) message.obj;
            ServiceConnectionState serviceConnectionState = (ServiceConnectionState) owner.connectionStates.get(key);
            // The state is dropped only once its connections map is empty. A state that still has
            // clients is left as it is.
            if (serviceConnectionState != null && serviceConnectionState.connections.isEmpty()) {
                if (serviceConnectionState.bound) {
                    ConnectionKey stateKey = serviceConnectionState.key;
                    // The pending timeout is cancelled before unbinding, so message 1 cannot fire
                    // for a state that no longer exists.
                    serviceConnectionState.owner.handler.removeMessages(1, stateKey);
                    ConnectionSupervisor stateOwner = serviceConnectionState.owner;
                    stateOwner.tracker.unbindService(stateOwner.context, serviceConnectionState);
                    serviceConnectionState.bound = false;
                    serviceConnectionState.state = 2;
                }
                owner.connectionStates.remove(key);
            }
        }
        return true;
    }
}
