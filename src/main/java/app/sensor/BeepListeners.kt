// Holders: the MediaPlayer listeners of zxing-android-embedded's BeepManager (lambdas there, so not
// public): the beep's player is stopped, reset and released when it ends (c_2) or fails (d_2).
package app.sensor

import android.media.MediaPlayer
import android.util.Log

/** Completion listener: stop, reset, release. */
class c_2 : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        mp.stop()
        mp.reset()
        mp.release()
    }
}

/** Error listener: logs, then stop, reset, release; the error counts as handled. */
class d_2 : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w("BeepPlayer", "Failed to beep $what, $extra")
        c_2().onCompletion(mp)
        return true
    }
}
