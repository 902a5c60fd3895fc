/*
 * Checks RiderChromeClient's two prompts: geolocation permission requests and file inputs. The
 * activity is launched at the loaded origin, and the tests play both the user and the system. They
 * click dialog buttons, grant or deny runtime permissions through answerPermission, and return
 * activity results. Every value the page callback receives, including null, is appended to
 * answers, so the tests can see how many answers the page got and in what order. The file-input
 * tests also check that an old camera file is removed and that the camera output URI comes from
 * the app's file provider.
 */
package com.dorvitro.rider

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import app.bridge.RiderChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChromeClientTest : RiderTest() {
    private val origin = "https://shop.example"
    /**
     * Lazy, so the activity launches only when a test first uses it.
     */
    private val a by lazy { launch(Intent(Intent.ACTION_VIEW, Uri.parse("$origin/rider"))) }
    private val client by lazy { RiderChromeClient(a) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun answerPermission(granted: Boolean) {
        val req = shadowOf(a).lastRequestedPermission
        // Granting on the application shadow first means that later permission checks also see the
        // grant.
        if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
        // 0 marks each permission granted and -1 marks it denied, matching PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { if (granted) 0 else -1 })
        idle()
    }

    private fun params(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    private val answers = mutableListOf<List<Uri>?>()
    private fun choose(capture: Boolean = false) =
        client.onShowFileChooser(page(a)!!, ValueCallback<Array<Uri>> { answers += it?.toList() }, params(capture))

    @Test
    fun locationPromptIsAnsweredForTheLoadedOriginOnly() {
        val said = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { o, allow, _ -> said += o to allow }
        // A prompt from another origin is denied at once, with no dialog.
        client.onGeolocationPermissionsShowPrompt("https://ads.example", callback)
        assertEquals(listOf("https://ads.example" to false), said)
        assertNull(ShadowDialog.getLatestDialog())

        // A trailing slash still counts as the loaded origin. Accepting the dialog leads on to the
        // runtime location permission request.
        client.onGeolocationPermissionsShowPrompt("$origin/", callback) // asks first
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        answerPermission(true)
        assertEquals("$origin/" to true, said.last())

        // With the permission already granted, a prompt without the trailing slash is allowed at
        // once.
        client.onGeolocationPermissionsShowPrompt(origin, callback) // permission held
        assertEquals(origin to true, said.last())
    }

    @Test
    fun fileInputTakesAProofPhotoAndAnswersThePage() {
        val cam = File(a.cacheDir, "rider-cam").apply { mkdirs() }
        // Backdating by 90,000,000 ms (25 hours) makes this photo old enough to be cleared once
        // the camera permission is granted.
        val old = File(cam, "proof-1.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 90_000_000L) }
        assertTrue(choose())
        // A file input without capture still asks for the camera, because the chooser offers a
        // camera intent.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(true)
        assertFalse(old.exists())
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
        // The chooser wraps the page's own intent and adds exactly one camera intent. That intent
        // writes to a proof- file under the rider_cam path of the file provider.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?
        assertTrue(photo.toString().startsWith("content://com.dorvitro.rider.fileprovider/rider_cam/proof-"))
        // The result has no data, so the answer is the camera's output URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null) // the photo was taken
        assertEquals(listOf(listOf(photo)), answers)
    }

    @Test
    fun captureOnlyInputOpensTheCameraAndAPickedFileWins() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose()
        // Opening a second chooser while the first is open answers the first with null.
        choose(capture = true) // the earlier chooser is answered with null
        assertEquals(listOf<List<Uri>?>(null), answers)
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        // With the camera already allowed, capture-only opens the image capture intent directly,
        // with no chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val picked = Uri.parse("content://media/external/images/9")
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, Intent().setData(picked))
        // When the result carries a picked URI, that URI is answered instead of the camera file.
        assertEquals(listOf(picked), answers.last())
        choose(capture = true)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled result answers null.
        assertNull(answers.last())
    }

    @Test
    fun aChooserThatCannotStartAfterADeniedCameraAnswersNull() {
        choose(capture = true)
        // With checkActivities on, starting an intent that no activity resolves throws. After the
        // camera is denied, the chooser therefore cannot start.
        shadowOf(app).checkActivities(true)
        answerPermission(false)
        assertEquals(listOf<List<Uri>?>(null), answers)
        // The pending callback is cleared after the null answer, so it cannot be answered twice.
        assertNull(a.fileChooserCallback)
    }
}
