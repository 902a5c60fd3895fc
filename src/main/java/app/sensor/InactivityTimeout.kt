// The inactivity timeout that zxing-android-embedded's CaptureManager hands its InactivityTimer (a
// lambda there, so not public); DelayedReceiver runs it after five minutes.
package app.sensor

/** Finishes the capture manager's activity. */
class InactivityTimeout(@JvmField val capture: CaptureState) : Runnable {
    /**
     * run delegates to CaptureState.closeAndFinish, whose only effect is finishing the activity;
     * nothing else is released here.
     */
    override fun run() = capture.closeAndFinish()
}
