/*
 * One supervised service binding, shared by every client connection registered under the same key.
 * bind starts the connection, sets state 3 and, when binding succeeds, queues the supervisor's
 * message 1 timeout. The service callbacks cancel that timeout and pass the event on to every
 * registered ServiceConnection. State is 1 after a connect and 2 after a disconnect or a failed
 * bind. All changes made after binding run under the supervisor's connectionStates lock, which
 * ConnectionTimeoutHandler also takes.
 */
package common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Executor;

import com.google.android.gms.common.stats.ConnectionTracker;

public final class ServiceConnectionState implements ServiceConnection {
    /**
     * Set by bind from the result of bindService. ConnectionTimeoutHandler reads it to decide
     * whether to unbind.
     */
    public boolean bound;
    public IBinder service;
    public ComponentName componentName;
    public final ConnectionSupervisor owner;
    public final ConnectionKey key;
    /**
     * Client connections keyed by their map keys. Only the values are used here, to pass on
     * service callbacks.
     */
    public final HashMap connections;
    /**
     * 2 when idle or disconnected, 3 while a bind is pending, 1 once connected.
     */
    public int state;

    public ServiceConnectionState(ConnectionSupervisor owner, ConnectionKey key) {
        this.owner = owner;
        this.key = key;
        connections = new HashMap<>();
        state = 2;
    }

    public final void bind(String clientName, Executor executor) {
        this.state = 3;
        // The current policy is saved so that the finally block can restore it whatever happens
        // during the bind.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and above, launching unsafe intents is allowed only for the length of the
            // bind call.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            ConnectionSupervisor owner = this.owner;
            ConnectionTracker tracker = owner.tracker;
            Context context = owner.context;
            // bound records whether bind succeeded. Only a successful bind queues a timeout.
            // The public ConnectionTracker.bindService takes no client name or executor: clientName
            // and executor go unused, and the service calls back on the main thread.
            if (bound = tracker.bindService(context, this.key.toIntent(context), this, Context.BIND_AUTO_CREATE)) {
                // time out if the service never calls back
                Message message = this.owner.handler.obtainMessage(1, this.key);
                this.owner.handler.sendMessageDelayed(message, this.owner.bindTimeoutMs);
            } else {
                // A failed bind returns to state 2. The unbind clears any partial registration,
                // and IllegalArgumentException, meaning nothing was registered, is ignored.
                this.state = 2;
                try {
                    ConnectionSupervisor supervisor = this.owner;
                    supervisor.tracker.unbindService(supervisor.context, this);
                } catch (IllegalArgumentException e) {
                    // not bound
                }
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        onServiceDisconnected(name);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (owner.connectionStates) {
            // Cancels this key's pending bind timeout, so message 1 cannot later turn a successful
            // connect into a disconnect.
            owner.handler.removeMessages(1, key);
            this.service = service;
            componentName = name;
            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceConnected(name, service);
            }
            // The state becomes 1 only after every client has been told about the connection.
            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (owner.connectionStates) {
            owner.handler.removeMessages(1, key);
            // Both the binder and the component name are refreshed, so the timeout path and the
            // clients see the latest values.
            service = null;
            componentName = name;
            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceDisconnected(name);
            }
            state = 2;
        }
    }
}
