/*
 * Drives the scanner's helpers under Robolectric with the main looper paused and advanced by hand.
 * The helpers are the beep player and its cleanup, the light sensor listener that switches the
 * camera torch, the battery-driven inactivity timer that finishes the activity, and the capture
 * callback that packs a decoded symbol and its frame into the activity's result intent. All the
 * tests share one started activity and its main looper.
 */
package app.sensor

import android.app.Activity
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.Sensor
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.journeyapps.barcodescanner.camera.CameraManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScannerPiecesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun beep(): ShadowMediaPlayer {
        var player: ShadowMediaPlayer? = null
        // Both hooks are static shadow settings, so they are set before playBeep. Every media file
        // then reports a 200 ms length, and the listener keeps the shadow of the player that
        // BeepPlayer creates.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        BeepPlayer(activity).playBeep()
        return player!!
    }

    @Test
    fun beepPlaysAndIsReleasedWhenItEnds() {
        val player = beep()
        assertEquals(State.STARTED, player.state)
        // Advancing the clock by the 200 ms media length reaches completion, after which the
        // player is in END, meaning released.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(State.END, player.state)
    }

    @Test
    fun failedBeepIsReleased() {
        val player = beep()
        // An error reported while playing must also release the player.
        player.invokeErrorListener(1, 0)
        assertEquals(State.END, player.state)
    }

    @Test
    fun torchFollowsAmbientLight() {
        // A camera with id 0 is registered so that CameraManager.open finds one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val camera = CameraManager(activity).apply { open() }
        val light = ProximitySensorListener().apply { controller = camera; handler = Handler(Looper.getMainLooper()) }
        // Each call sends one light reading in lux, idles so the listener's handler posts run, and
        // returns the torch state.
        val torch = { lux: Float ->
            light.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_LIGHT), floatArrayOf(lux)).build())
            looper.idle()
            camera.isTorchOn
        }
        // These readings show two thresholds. The torch is on at 45 and stays on at 449, turns off
        // at 450, and stays off at 46. A reading between 45 and 450 keeps whatever state came
        // before it.
        assertTrue(torch(45f))
        assertTrue(torch(449f))
        assertFalse(torch(450f))
        assertFalse(torch(46f))
    }

    private fun battery(plugged: Int) {
        // A plugged value of 0 means running on battery.
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        looper.idle()
    }

    /**
     * The timeout is wired to a capture state for this activity, and start registers the receiver.
     */
    private fun timer() = DelayedReceiver(activity, InactivityTimeout(CaptureState(activity, false))).apply { start() }

    @Test
    fun onBatteryTheActivityFinishesAfterFiveMinutes() {
        timer()
        battery(0)
        // One millisecond short of five minutes the activity is still open. The final millisecond
        // finishes it.
        looper.idleFor(Duration.ofMinutes(5).minusMillis(1))
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pluggedInOrUnregisteredTheTimerIsCancelled() {
        val timer = timer()
        battery(0)
        // Plugging in cancels the timer that started when the device was unplugged, so six minutes
        // pass with no finish.
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        looper.idleFor(Duration.ofMinutes(6))
        battery(0)
        // Unplugging again starts a new timer. unregister cancels it, and the later broadcast no
        // longer reaches the receiver.
        timer.unregister()
        battery(0)
        looper.idleFor(Duration.ofMinutes(6))
        assertFalse(activity.isFinishing)
        assertFalse(timer.registered)
    }

    @Test
    fun scanResultReachesTheCallerWhichFinishes() {
        val raw = Result("RIDER-42", byteArrayOf(1, 2), null, BarcodeFormat.AZTEC)
        raw.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, "23%")
        raw.putMetadata(ResultMetadataType.BYTE_SEGMENTS, listOf(byteArrayOf(3)))
        // A 16 by 16 NV21 frame needs 16*16*3/2 = 384 bytes: 256 for luma and 128 for the
        // interleaved chroma. It has rotation 90.
        val frame = ScanResult.Frame(ScanResult.Image(ByteArray(16 * 16 * 3 / 2), 16, 16), ImageFormat.NV21, 90)
        // Task 3 hands the scan result to the capture callback, which is expected to set the
        // result and finish the activity.
        TaskRunnable(CaptureCallback(CaptureState(activity, true)), 3, ScanResult(raw, frame)).run()
        val shadow = shadowOf(activity)
        val data = shadow.resultIntent
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("RIDER-42", data.getStringExtra("SCAN_RESULT"))
        assertEquals("AZTEC", data.getStringExtra("SCAN_RESULT_FORMAT"))
        assertArrayEquals(byteArrayOf(1, 2), data.getByteArrayExtra("SCAN_RESULT_BYTES"))
        assertEquals("23%", data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"))
        // Each byte segment gets its own extra, with its index appended to the key.
        assertArrayEquals(byteArrayOf(3), data.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0"))
        // The frame is written to a file, and its path is passed back to the caller.
        assertTrue(File(data.getStringExtra("SCAN_RESULT_IMAGE_PATH")!!).isFile)
        assertTrue(activity.isFinishing)
    }
}
