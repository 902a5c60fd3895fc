// zxing-android-embedded's InactivityTimer battery receiver (private there), which DelayedReceiver
// registers: each battery change posts ActionRunnable kind 1 with "on battery" for its timer.
package app.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

class BatteryStateReceiver(@JvmField val timer: DelayedReceiver) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other intents are ignored.
        if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
            // Nothing plugged in (or no answer) means on battery.
            val onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0
            // EXTRA_PLUGGED is 1 for AC, 2 for USB and 4 for wireless, so any of these gives
            // false, while 0 or a missing extra (-1) gives true. The result goes to ActionRunnable
            // kind 1 on the timer's handler thread.
            timer.handler.post(ActionRunnable(this, onBattery, 1))
        }
    }
}
