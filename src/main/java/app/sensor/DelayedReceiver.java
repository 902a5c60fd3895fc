package app.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.sensor.BatteryStateReceiver;

public final class DelayedReceiver {
    public final Runnable timeoutTask;
    public final Handler handler;
    /** Pending stop-after-timeout flag; set by {@link ActionRunnable}. */
    public boolean pendingStop;
    public final BatteryStateReceiver receiver;
    public final Context context;
    public boolean registered = false;

    public DelayedReceiver(Context context, InactivityTimeout timeoutTask) {
        this.context = context;
        this.timeoutTask = timeoutTask;
        this.receiver = new BatteryStateReceiver(this);
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one.
        this.handler = new Handler();
    }

    /** Registers for battery changes (InactivityTimer.start); the timeout is scheduled from their answers. */
    public final void start() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registered = true;
        }
    }

    /** Removes pending handler callbacks and unregisters BroadcastReceiver if registered. */
    public final void unregister() {
        // Runs even when not registered, so a scheduled timeout is always cancelled.
        handler.removeCallbacksAndMessages(null);
        if (registered) {
            Context ctx = context;
            ctx.unregisterReceiver(receiver);
            // Reset so a repeated call skips unregisterReceiver, which throws for a receiver not
            // registered.
            registered = false;
        }
    }
}
