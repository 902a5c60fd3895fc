// Holder: zxing-android-embedded's InactivityTimer battery receiver (private there), which
// DelayedReceiver registers: each battery change posts ActionRunnable kind 1 with "on battery".
package app.task2

import android.content.Context
import android.content.Intent
import android.os.BatteryManager

import app.sensor.ActionRunnable
import app.sensor.DelayedReceiver

class z_2(timer: DelayedReceiver) : f.z_2(timer) {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
            // Nothing plugged in (or no answer) means on battery.
            val onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0
            (b as DelayedReceiver).handler.post(ActionRunnable(this, onBattery, 1))
        }
    }
}
