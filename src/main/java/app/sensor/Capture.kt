// What a returned scan result reads of zxing-android-embedded's capture step, which keeps it to
// itself (private or protected there): the callback and its capture manager, and the result with
// the camera frame it was decoded from.
package app.sensor

import android.app.Activity
import com.google.zxing.Result

/** The callback that a result answers, with its capture manager. */
class CaptureCallback(@JvmField val manager: CaptureState)

/** The capture manager: its activity, whether the image path is returned, and close and finish. */
class CaptureState(@JvmField val activity: Activity, @JvmField val returnImagePath: Boolean) {
    /**
     * Only Activity.finish() is called here. InactivityTimeout calls this when its timer runs out,
     * and the expression body makes the result Unit.
     */
    fun closeAndFinish() = activity.finish()
}

/** A scan result: the zxing result and the frame. */
class ScanResult(@JvmField val result: Result, @JvmField val frame: Frame) {
    /** The camera frame: its YUV image, image format and rotation in degrees. */
    class Frame(@JvmField val image: Image, @JvmField val format: Int, @JvmField val rotation: Int)

    /** YUV bytes, width and height. */
    class Image(@JvmField val data: ByteArray, @JvmField val width: Int, @JvmField val height: Int)
}
