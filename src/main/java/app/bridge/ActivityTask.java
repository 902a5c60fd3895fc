package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

import androidx.core.content.ContextCompat;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final RiderActivity activity;

    public ActivityTask(RiderActivity riderActivity, int kind) {
        this.kind = kind;
        this.activity = riderActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        RiderActivity riderActivity = this.activity;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                // From API 33 notification permission is requested at runtime; below that nothing
                // is done.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Skipped while another request owns the single locationCallback slot, or when
                    // a request was already made, so launches never overlap or overwrite each
                    // other's callbacks.
                    if (!riderActivity.overlayPending && !riderActivity.permissionRequested && riderActivity.locationCallback == null && ContextCompat.checkSelfPermission(riderActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        riderActivity.overlayPending = true;
                        // A no-op callback fills the slot, so the result handler has something to
                        // clear and no other request starts in the meantime.
                        riderActivity.locationCallback = BooleanNoOp.INSTANCE;
                        riderActivity.locationPermissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
                    }
                }
                break;
            case 1:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                // On grant, kind 1 runs one-time onboarding and kind 0 starts the location
                // service.
                RiderActivity.requestLocationPermission(riderActivity, new PermissionResultHandler(riderActivity, 1));
                break;
            default:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                RiderActivity.requestLocationPermission(riderActivity, new PermissionResultHandler(riderActivity, 0));
                break;
        }
    }
}
