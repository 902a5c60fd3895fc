// Holder: the inactivity timeout that zxing-android-embedded's CaptureManager hands its
// InactivityTimer (a lambda there, so not public); DelayedReceiver runs it after five minutes.
package u2

/** Finishes the capture manager's (a) activity. */
class i_2(@JvmField val a: m_2) : Runnable {
    override fun run() = a.a.finish()
}
