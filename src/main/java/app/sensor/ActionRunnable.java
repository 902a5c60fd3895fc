package app.sensor;

import com.journeyapps.barcodescanner.camera.CameraInstance;

/**
 * Handler-posted runnable. The {@code kind} field selects the action:
 * <ul>
 *     <li>{@code 0} – {@link ProximitySensorListener#controller} {@code .e(pending)}</li>
 *     <li>{@code 1} – {@link DelayedReceiver#pendingStop} update + handler reschedule</li>
 *     <li>any other value – {@code c.e(pending)} on a {@link v2.f_2}</li>
 * </ul>
 * Here v2.f_2 is zxing-android-embedded's CameraInstance, and {@code e(pending)} and {@code c.e(pending)} stand for
 * the public {@code setTorch(pending)} of its CameraManager and of the CameraInstance.
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final boolean flag;

    public ActionRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        int k = kind;
        boolean pending = flag;
        Object t = target;
        switch (k) {
            case 0:
                ((ProximitySensorListener) t).controller.setTorch(pending);
                return;
            case 1:
                // target must be an f.z_2 whose b is a DelayedReceiver; anything else throws
                // ClassCastException.
                DelayedReceiver receiver = (DelayedReceiver) ((f.z_2) t).b;
                receiver.pendingStop = pending;
                if (receiver.registered) {
                    // Clears every pending callback on that handler, not just the timeout, so an
                    // earlier schedule cannot fire too.
                    receiver.handler.removeCallbacksAndMessages(null);
                    if (receiver.pendingStop) {
                        // 300_000 ms is five minutes, scheduled only while registered and
                        // pendingStop is true.
                        receiver.handler.postDelayed(receiver.timeoutTask, 300_000L);
                    }
                }
                return;
            // Any other kind requires a v2.f_2 target.
            default:
                ((CameraInstance) t).setTorch(pending);
        }
    }
}
