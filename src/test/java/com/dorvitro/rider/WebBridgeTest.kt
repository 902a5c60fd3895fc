/*
 * Exercises WebBridge, the object the page calls, and the permission onboarding it sets off in
 * RiderActivity. The page is opened from a join link on shop.example, so the bridge has a loaded
 * origin to compare callers against. Permission requests are answered through answer, which grants
 * in the shadow app and then calls onRequestPermissionsResult. Dialogs are read and clicked
 * through the latest showing AlertDialog. The services are observed only through their static
 * flags and the start and stop intents the shadow app records.
 */
package com.dorvitro.rider

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.bridge.ActivityTask
import app.bridge.WebBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest : RiderTest() {
    private val origin = "https://shop.example"
    private fun openPage() = launch(Intent(Intent.ACTION_VIEW, Uri.parse("$origin/rider/join/J1")))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * ShadowDialog keeps the last dialog even after it is dismissed, so only a showing one counts.
     */
    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing } as AlertDialog?
    private fun title() = dialog()!!.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun click(which: Int) {
        dialog()!!.getButton(which).performClick()
        idle()
    }

    // Answers the activity's last permission request; returns the permissions it asked for.
    private fun answer(a: RiderActivity, vararg granted: Boolean): List<String> {
        val req = shadowOf(a).lastRequestedPermission
        // Grants go into the shadow first, so later permission checks agree with the reported
        // result. The result codes are 0 for granted and -1 for denied, as PERMISSION_GRANTED and
        // PERMISSION_DENIED are, and granted needs one entry per requested permission.
        req.requestedPermissions.forEachIndexed { i, p -> if (granted[i]) shadowOf(app).grantPermissions(p) }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(granted.size) { if (granted[it]) 0 else -1 })
        idle()
        return req.requestedPermissions.toList()
    }

    @Test
    fun tokenIsTakenOnlyFromTheLoadedOriginAndInItsForm() {
        val a = openPage()
        val bridge = WebBridge(a)
        // These three calls are refused: an origin other than the loaded page, an uppercased token
        // and a token one character short.
        bridge.setToken("https://evil.example", TOKEN)
        bridge.setToken(origin, TOKEN.uppercase())
        bridge.setToken(origin, TOKEN.drop(1))
        assertNull(store.getToken())
        bridge.setToken(origin, TOKEN)
        idle()
        assertEquals(origin, store.getHost())
        assertEquals(TOKEN, store.getToken())
        assertEquals("อนุญาตตำแหน่ง", title()) // the first session starts the onboarding
    }

    @Test
    fun onboardingAsksLocationThenNotificationsThenBackgroundThenBattery() {
        val a = openPage()
        WebBridge(a).setToken(origin, TOKEN)
        idle()
        // The positive button starts the request for fine and coarse location. Granting only
        // coarse still moves on to notifications, and denying those still moves on to the
        // background-location prompt.
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), answer(a, false, true))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(a, false))
        assertEquals("ส่งตำแหน่งตอนปิดหน้าจอ", title())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), answer(a, false))
        assertEquals("ปิดการประหยัดแบตให้แอปนี้", title())
        click(DialogInterface.BUTTON_POSITIVE)
        // The last step opens the battery-optimization request screen and saves onboarded, which a
        // later session checks before prompting.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        assertTrue(store.prefs.getBoolean("onboarded", false))

        // Once only: a new session after sign-out asks for nothing more.
        WebBridge(a).clearToken()
        WebBridge(a).setToken(origin, TOKEN)
        idle()
        assertFalse(dialog()?.isShowing == true)
    }

    @Test
    fun skippingBackgroundLocationStillLeadsToTheBatteryPromptWhileNotExempt() {
        val a = openPage()
        // Session, location and notifications are put in place directly. The first prompt is then
        // declined with its negative button, and the battery prompt still follows.
        store.prefs.edit().putString("token", TOKEN).putString("host", origin).apply()
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityTask(a, 1).run()
        idle()
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("ปิดการประหยัดแบตให้แอปนี้", title())
        dialog()!!.dismiss()
        // Once the package is exempt, promptBatteryOptimization shows nothing.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        a.promptBatteryOptimization()
        idle()
        assertNull(dialog())
    }

    @Test
    fun oneRequestHoldsTheCallbackSlotAndADenialSticks() {
        val a = openPage()
        val answers = mutableListOf<Boolean>()
        a.requestLocationPermission { answers += it }
        idle()
        // A second request while the first is pending is answered false at once, before the first
        // gets any answer. Declining the explanation then answers the first with false, and a
        // request after that denial is answered false without waiting.
        a.requestLocationPermission { answers += it } // while the first is pending
        assertEquals(listOf(false), answers)
        click(DialogInterface.BUTTON_NEGATIVE) // "not now"
        a.requestLocationPermission { answers += it } // after the denial
        assertEquals(listOf(false, false, false), answers)
    }

    @Test
    fun theFirstWatchAsksForNotificationsOnce() {
        val a = openPage()
        signIn(origin)
        val bridge = WebBridge(a)
        // The first watch call saves the currency symbol and asks for notifications. Watching
        // offline and then available again asks nothing more, as the unchanged last request object
        // shows.
        bridge.watch("available", 0, "฿")
        idle()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(a, false))
        assertEquals("฿", store.prefs.getString("currency", ""))
        bridge.watch("offline", 0, "")
        bridge.watch("available", 0, "฿")
        idle()
        assertTrue(asked === shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun jobActiveStartsAndStopsTracking() {
        val a = openPage()
        signIn(origin)
        grantLocation()
        val bridge = WebBridge(a)
        // The label is trimmed and its comma-separated parts rejoined with a comma and a space: "
        // A12 ,B7 " becomes "A12, B7".
        bridge.jobActive(true, " A12 ,B7 ")
        idle()
        assertTrue(store.prefs.getBoolean("job_active", false))
        assertEquals("A12, B7", store.prefs.getString("job_label", ""))
        // With location granted, starting a job starts LocationTrackingService.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        bridge.jobActive(false, "")
        assertFalse(store.prefs.getBoolean("job_active", false))
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        bridge.jobActive(false, "") // nothing recorded and nothing running: nothing to stop
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun clearTokenEndsTheSessionAndBothServices() {
        val a = openPage()
        signIn(origin)
        val bridge = WebBridge(a)
        assertEquals("0.2.0", bridge.appVersion())
        // isTracking and isWatching report these static flags. clearToken then stops tracking with
        // an ACTION_STOP start and watching with stopService, removing the token and keeping the
        // host.
        LocationTrackingService.active = true
        JobWatchService.watching = true
        assertTrue(bridge.isTracking() && bridge.isWatching())
        bridge.clearToken()
        assertNull(store.getToken())
        assertEquals(origin, store.getHost())
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(JobWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun callsWithoutAPageOrASessionAreIgnored() {
        // The activity is launched with no link and no saved shop, so it has no page. Its bridge
        // ignores jobActive and clearToken even with a session saved afterwards.
        val bridge = WebBridge(launch())
        signIn(origin)
        bridge.jobActive(true, "A1")
        bridge.clearToken()
        assertFalse(store.prefs.getBoolean("job_active", false))
        assertEquals(TOKEN, store.getToken())
        store.clearSession()
        val onPage = WebBridge(openPage())
        // With the session cleared, a bridge on an open page ignores watch, so watch_wanted stays
        // false.
        onPage.watch("available", 10, "THB")
        assertFalse(store.prefs.getBoolean("watch_wanted", false))
        assertArrayEquals(longArrayOf(0L, 400L, 200L, 400L), JobWatchService.vibratePattern)
    }
}
