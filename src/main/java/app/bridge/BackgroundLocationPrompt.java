/*
 * Decides whether onboarding needs the background-location dialog and, if not, moves straight on
 * to RiderActivity.promptBatteryOptimization. As a Kotlin Function0 it can be passed wherever a
 * no-argument callback is expected; invoke just runs show and returns Unit.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorvitro.rider.RiderActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The onboarding step after the notification-permission answer. While background location
 * is not granted (API 29+), a dialog offers to ask for it or to skip; both buttons end in the
 * battery-optimization prompt.
 */
public final class BackgroundLocationPrompt implements Function0 {
    public final RiderActivity activity;

    public BackgroundLocationPrompt(RiderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        show();
        return Unit.INSTANCE;
    }

    public final void show() {
        // Below API 29 there is no separate background permission to ask for, so only the battery
        // step remains.
        if (Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            RiderActivity.promptBatteryOptimization(activity);
            return;
        }
        // Not cancelable, so the dialog closes only through one of its two handlers.
        new AlertDialog.Builder(activity)
                .setTitle("ส่งตำแหน่งตอนปิดหน้าจอ")
                .setMessage("ระหว่างไปส่งของ แอปต้องส่งตำแหน่งต่อแม้ปิดหน้าจออยู่ กด \"อนุญาต\" แล้วเลือก \"อนุญาตตลอดเวลา\"")
                .setPositiveButton("อนุญาต", new BatterySettingsClickHandler(activity, 1))
                .setNegativeButton("ข้าม", new BatterySettingsClickHandler(activity, 2))
                .setCancelable(false)
                .create().show();
    }
}
