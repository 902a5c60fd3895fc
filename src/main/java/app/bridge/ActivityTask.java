/*
 * Runnable posted to RiderActivity's UI thread that starts a permission request chosen by kind.
 * Kind 0 asks for notification permission on API 33 and later, while kind 1 and every other kind
 * ask for location permission, each with a different follow-up handler.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

import androidx.core.content.ContextCompat;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final RiderActivity activity;

    public ActivityTask(RiderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                Checks.checkNotNullParameter(activity, "this$0");
                if (Build.VERSION.SDK_INT >= 33) {
                    // Asks only when nothing else is in flight: no pending overlay, no permission
                    // already requested, no callback waiting, and notifications not yet granted.
                    if (!activity.overlayPending && !activity.permissionRequested && activity.locationCallback == null && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.overlayPending = true;
                        // The no-op callback marks the shared result slot as busy and absorbs the
                        // result when it arrives.
                        activity.locationCallback = BooleanNoOp.INSTANCE;
                        activity.locationPermissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
                    }
                }
                break;
            case 1:
                Checks.checkNotNullParameter(activity, "this$0");
                // Follow-up kind 1 runs first-time onboarding after the location result.
                RiderActivity.requestLocationPermission(activity, new PermissionResultHandler(activity, 1));
                break;
            default:
                Checks.checkNotNullParameter(activity, "this$0");
                // Follow-up kind 0 starts location tracking, but only if permission was granted.
                RiderActivity.requestLocationPermission(activity, new PermissionResultHandler(activity, 0));
                break;
        }
    }
}
