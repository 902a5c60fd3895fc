// What a returned scan result reads of zxing-android-embedded's capture step, which keeps it to
// itself (private or protected there): the request and its manager, and the result with the
// camera frame it was decoded from.
package u2

import android.app.Activity
import com.google.zxing.Result

/** The request that a result answers; b is its capture manager. */
class l_2(@JvmField val b: Any)

/** The capture manager: its activity (a), whether the image path is returned (d), close and finish (a()). */
class m_2(@JvmField val a: Activity, @JvmField val d: Boolean) {
    fun a() = a.finish()
}

/** A scan result: the zxing result (a) and the frame (b). */
class b_2(@JvmField val a: Result, @JvmField val b: Frame) {
    /** The camera frame: its YUV image (a), image format (b) and rotation in degrees (c). */
    class Frame(@JvmField val a: Image, @JvmField val b: Int, @JvmField val c: Int)

    /** YUV bytes (a), width (b) and height (c). */
    class Image(@JvmField val a: ByteArray, @JvmField val b: Int, @JvmField val c: Int)
}
