/*
 * Checks the update flow against ShopServer. A saved session with no recent check makes the
 * activity ask the shop for a release on resume and queue a DownloadManager request for a newer
 * build. Once the completion broadcast for that request arrives and the file matches its sha256,
 * it shows an install dialog. resume and complete split that path at the download. No real
 * download happens, so complete writes the file and sends the broadcast the system would send.
 */
package com.dorvitro.rider

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ShopServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : RiderTest() {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Served as the release file and, unless a test passes other bytes, also written as the
     * downloaded file, so by default the two match.
     */
    private val apkBytes = "PK new rider build".toByteArray()

    private fun release(code: Int = 5, mandatory: Boolean = false) {
        // With the default code 5 a download follows; noNewerReleaseOrNoAnswerGivesNoDownload
        // shows code 3 gives none.
        shop.release = ShopServer.Release("0.3.0", code, tmp.newFile("rider-0.3.0.apk").apply { writeBytes(apkBytes) }, mandatory, "แก้บั๊กแผนที่")
    }

    // Opens the app with a saved shop and waits for the check that onResume starts on its own thread.
    private fun resume(): Pair<RiderActivity, DownloadManager.Request?> {
        signIn()
        // Removing the timestamp that signIn set lets onResume run the check.
        store.prefs.edit().remove("ota_checked_at").apply()
        val a = launch()
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // The check runs off the main thread, so this polls up to 100 times, 30 ms apart (about 3
        // s). It idles the main looper each round and gives null if no request appears in that
        // time.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only ids 0 through 9 are looked at; firstNotNullOf throws if none of them holds a
            // request.
            if (dm.requestCount > 0) return a to (0L..9L).firstNotNullOf { dm.getRequest(it)?.let { r -> r } }
            Thread.sleep(30)
        }
        return a to null
    }

    // Stands in for the download: places the file and sends the completion broadcast for that id.
    private fun complete(a: RiderActivity, bytes: ByteArray = apkBytes): AlertDialog? {
        // Same folder and name as the file the first test expects to be deleted and later
        // installed.
        File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-rider_app-update.apk").writeBytes(bytes)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // The broadcast carries the id of the queued request, found by the same 0 to 9 scan as in
        // resume.
        val id = (0L..9L).first { dm.getRequest(it) != null }
        shadowOf(app).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS")
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        // Only a showing dialog is returned, so null means nothing was offered.
        return (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
    }

    @Test
    fun aNewerReleaseIsDownloadedAndOfferedForInstall() {
        release()
        // A leftover file from an earlier update must be gone once the new download is queued.
        val old = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-rider_app-update.apk").apply { writeText("old") }
        val (a, request) = resume()
        assertFalse(old.exists())
        assertEquals(shop.url + "/downloads/rider-0.3.0.apk", shadowOf(request).uri.toString())
        val dialog = complete(a)!!
        assertEquals("มีแอปรุ่นใหม่ 0.3.0", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("ภายหลัง", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(a).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK reaches the installer as a FileProvider content URI with read permission
        // granted, not as a file path.
        assertEquals("content://com.dorvitro.rider.fileprovider/download/dorvitro-rider_app-update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aMandatoryReleaseCannotBePutOff() {
        release(mandatory = true)
        val dialog = complete(resume().first)!!
        // For a mandatory release the negative button is not shown and the dialog cannot be
        // cancelled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun aFileThatDoesNotMatchItsSha256IsDeletedAndNothingShows() {
        release()
        val a = resume().first
        assertNull(complete(a, "tampered".toByteArray()))
        assertFalse(File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-rider_app-update.apk").exists())
    }

    @Test
    fun noDialogWhileAJobIsActive() {
        release()
        val a = resume().first
        // job_active is set after the download is queued, yet it still stops the dialog, so the
        // flag is read when the download completes.
        store.prefs.edit().putBoolean("job_active", true).apply()
        assertNull(complete(a))
    }

    @Test
    fun noNewerReleaseOrNoAnswerGivesNoDownload() {
        // One test, three resumes: an older code, no release, and a stopped shop each leave no
        // request. Each resume signs in again and clears the timestamp.
        release(code = 3)
        assertNull(resume().second)
        shop.release = null
        assertNull(resume().second)
        shop.stop()
        assertNull(resume().second)
    }

    @Test
    fun theCheckRunsAtMostOnceInSixHours() {
        release()
        signIn() // signIn marks the check as just done
        val a = launch()
        // Gives an off-thread check 300 ms and a main-looper pass before asserting that nothing
        // was queued.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(a.getSystemService(DownloadManager::class.java)).requestCount)
    }
}
