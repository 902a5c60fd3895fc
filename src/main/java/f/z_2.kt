// Holder: zxing-android-embedded's InactivityTimer battery receiver (private there), as ActionRunnable
// kind 1 reads it: b is the timer (an app.sensor.DelayedReceiver). app.task2.z_2 is the receiver itself.
package f

import android.content.BroadcastReceiver

abstract class z_2(@JvmField val b: Any) : BroadcastReceiver()
