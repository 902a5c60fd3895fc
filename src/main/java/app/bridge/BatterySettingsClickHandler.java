/*
 * Dialog button listener for RiderActivity's background-location and battery prompts. Kind 0 opens
 * the system request to exempt this package from battery optimization, kind 1 asks for background
 * location, and any other kind shows the battery prompt.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

public final class BatterySettingsClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final RiderActivity activity;

    public BatterySettingsClickHandler(RiderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Checks.checkNotNullParameter(activity, "this$0");
                try {
                    // Builds a package: URI for this app; if no activity handles the intent, the
                    // failure is swallowed and the dialog just closes.
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 1:
                Checks.checkNotNullParameter(activity, "this$0");
                // The kind 2 follow-up moves on to the battery prompt whatever the grant result,
                // so both outcomes continue the flow.
                activity.locationCallback = new PermissionResultHandler(activity, 2);
                activity.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"});
                return;
            default:
                Checks.checkNotNullParameter(activity, "this$0");
                RiderActivity.promptBatteryOptimization(activity);
                return;
        }
    }
}
