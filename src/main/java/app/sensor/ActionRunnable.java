package app.sensor;

import com.journeyapps.barcodescanner.camera.CameraInstance;

/**
 * Handler-posted runnable. The {@code kind} field selects the action:
 * <ul>
 *     <li>{@code 0} – {@link ProximitySensorListener#controller} {@code .setTorch(flag)}</li>
 *     <li>{@code 1} – {@link DelayedReceiver#pendingStop} update + handler reschedule</li>
 *     <li>any other value – {@code setTorch(flag)} on a {@link CameraInstance}</li>
 * </ul>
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
        switch (kind) {
            case 0:
                ((ProximitySensorListener) target).controller.setTorch(flag);
                return;
            case 1:
                // target must be a BatteryStateReceiver; anything else throws ClassCastException.
                DelayedReceiver receiver = ((BatteryStateReceiver) target).timer;
                receiver.pendingStop = flag;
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
            // Any other kind requires a CameraInstance target.
            default:
                ((CameraInstance) target).setTorch(flag);
        }
    }
}
