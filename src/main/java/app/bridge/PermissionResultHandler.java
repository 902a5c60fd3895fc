/*
 * Follow-up to a permission result on RiderActivity, chosen by kind. Kind 0 starts location
 * tracking only when permission was granted. Kind 1 runs first-time onboarding whether or not
 * permission was granted. Any other kind shows the battery optimization prompt whatever the
 * result. Instances are stored as the activity's locationCallback or handed to
 * requestLocationPermission, and are invoked with the grant Boolean.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import app.sensor.Checks;

import kotlin.jvm.internal.Lambda;

import com.dorvitro.rider.LocationTrackingService;
import com.dorvitro.rider.RiderActivity;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class PermissionResultHandler extends Lambda implements Function1 {
    public final int kind;
    public final RiderActivity activity;

    public PermissionResultHandler(RiderActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object granted) {
        // The argument must be a non-null Boolean, because it is unboxed directly.
        onPermissionResult(((Boolean) granted).booleanValue());
        return Unit.INSTANCE;
    }

    public final void onPermissionResult(boolean granted) {
        switch (kind) {
            case 0:
                if (granted) {
                    LocationTrackingService.start(activity);
                    break;
                }
                break;
            case 1:
                SessionStore sessionStore = activity.store;
                if (sessionStore == null) {
                    Checks.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                // Onboarding runs only once: the flag is set before any prompt, so a later result
                // does not show it again.
                if (!sessionStore.prefs.getBoolean("onboarded", false)) {
                    SessionStore sessionStore2 = activity.store;
                    if (sessionStore2 == null) {
                        Checks.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    sessionStore2.prefs.edit().putBoolean("onboarded", true).apply();
                    BackgroundLocationPrompt continuation = new BackgroundLocationPrompt(activity);
                    // On API 33 and later, notification permission is requested first; its result
                    // is ignored and the background-location prompt follows through a kind 2
                    // ForwardingCallback. Otherwise the prompt shows at once.
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.locationCallback = new ForwardingCallback(2, continuation);
                        activity.locationPermissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
                        break;
                    } else {
                        continuation.show();
                        break;
                    }
                }
                break;
            default:
                RiderActivity.promptBatteryOptimization(activity);
                break;
        }
    }
}
