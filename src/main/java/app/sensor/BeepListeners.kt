// The MediaPlayer listeners of zxing-android-embedded's BeepManager (lambdas there, so not public):
// the beep's player is stopped, reset and released when it ends or fails.
package app.sensor

import android.media.MediaPlayer
import android.util.Log

/** Completion listener: stop, reset, release. */
class BeepCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        // Release comes last, since a released player can no longer be stopped or reset.
        mp.stop()
        mp.reset()
        mp.release()
    }
}

/** Error listener: logs, then stop, reset, release; the error counts as handled. */
class BeepErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w("BeepPlayer", "Failed to beep $what, $extra")
        // The new listener carries no state, so this runs the same stop, reset and release steps.
        BeepCompletionListener().onCompletion(mp)
        // Returning true keeps MediaPlayer from also calling its completion listener.
        return true
    }
}
