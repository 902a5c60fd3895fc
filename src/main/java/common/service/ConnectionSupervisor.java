/*
 * Holds the state shared by every binding it supervises. Its fields are public, so the helpers
 * that work for it read them directly.
 */
package common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.stats.ConnectionTracker;

import java.util.HashMap;

/**
 * The service-binding supervisor that ServiceConnectionState and ConnectionTimeoutHandler
 * work for (the AAR's own is not public): the binding entries by key, the handler that runs
 * ConnectionTimeoutHandler, the tracker that binds, and how long a bind may go unanswered.
 */
public final class ConnectionSupervisor {
    public final HashMap<ConnectionKey, ServiceConnectionState> connectionStates = new HashMap<>();
    public final Handler handler;
    public final ConnectionTracker tracker = ConnectionTracker.getInstance();
    public final Context context;
    public final long bindTimeoutMs = 5000L;

    public ConnectionSupervisor(Context context, Looper looper) {
        // Keeping the application context means the supervisor does not hold on to an activity or
        // service context.
        this.context = context.getApplicationContext();
        // Built with a callback, so the handler's messages go to ConnectionTimeoutHandler, which
        // receives this supervisor.
        this.handler = new Handler(looper, new ConnectionTimeoutHandler(this));
    }
}
