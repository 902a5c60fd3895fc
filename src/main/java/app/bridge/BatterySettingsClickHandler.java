package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

/**
 * Kind 0 opens the battery optimisation exemption request, kind 1 asks for background location,
 * and any other kind shows the battery prompt again.
 */
public final class BatterySettingsClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final RiderActivity activity;

    public BatterySettingsClickHandler(RiderActivity riderActivity, int kind) {
        this.kind = kind;
        this.activity = riderActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int i2 = this.kind;
        RiderActivity riderActivity = this.activity;
        switch (i2) {
            case 0:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                try {
                    // Any failure to open the settings screen is swallowed.
                    riderActivity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + riderActivity.getPackageName())));
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 1:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                // Registered before launch; the kind 2 handler shows the battery prompt whatever
                // the background location result is.
                riderActivity.locationCallback = new PermissionResultHandler(riderActivity, 2);
                riderActivity.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"});
                return;
            default:
                Checks.checkNotNullParameter(riderActivity, "this$0");
                RiderActivity.promptBatteryOptimization(riderActivity);
                return;
        }
    }
}
