/*
 * Drives RiderActivity under Robolectric through the RiderTest helpers. It covers typing or
 * pasting an invite link on the setup screen, address normalizing in extractUrl, and VIEW links at
 * launch and through newIntent. It also covers order extras turned into a URL fragment or a page
 * hash, link handling in RiderWebViewClient, and the back key. Every test starts from the state
 * resetApp leaves, so only signIn decides whether a shop is saved. The page's shadow records what
 * was loaded or evaluated, and page(a) stays null while the setup screen is up.
 */
package com.dorvitro.rider

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import app.bridge.RiderWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RiderActivityTest : RiderTest() {
    /**
     * Sets the setup screen's only EditText and clicks the button labelled เปิด, the same two
     * steps Start performs with -Dlink.
     */
    private fun open(a: RiderActivity, entry: String) {
        field(a).setText(entry)
        button(a, "เปิด").performClick()
    }

    @Test
    fun firstRunShowsTheSetupScreenAndOpensAnInviteLink() {
        val a = launch()
        assertTrue(texts(a).containsAll(listOf("Kestrel ไรเดอร์", "เปิด", "วางจากคลิปบอร์ด", "เวอร์ชัน 0.2.0")))
        assertNull(page(a))
        // The address is cut out of the surrounding text: the full stop after AB12 is dropped, and
        // the https link is kept as given.
        open(a, "ร้านเชิญคุณเป็นไรเดอร์ https://shop.example/rider/join/AB12. กดลิงก์ได้เลย")
        assertEquals("https://shop.example/rider/join/AB12", loadedUrl(a))
    }

    @Test
    fun blankOrNonLinkEntryShowsTheError() {
        val a = launch()
        // A blank entry and text with no address both leave the setup screen up with no WebView
        // and show the error text, checked again on each pass of the loop.
        for (entry in listOf("   ", "not a link")) {
            open(a, entry)
            assertNull(page(a))
            assertTrue(texts(a).any { it.startsWith("ลิงก์ไม่ถูกต้อง") })
        }
    }

    @Test
    fun pasteFillsTheFieldOrEmptiesIt() {
        val a = launch()
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "https://shop.example/rider/join/Q1"))
        button(a, "วางจากคลิปบอร์ด").performClick()
        assertEquals("https://shop.example/rider/join/Q1", field(a).text.toString())
        // With the clip cleared, pasting empties the field rather than keeping the earlier link.
        clipboard.clearPrimaryClip()
        button(a, "วางจากคลิปบอร์ด").performClick()
        assertEquals("", field(a).text.toString())
    }

    @Test
    fun addressesAreNormalized() {
        // From the cases: an address on a public host without a port becomes https. A path other
        // than /rider/join/... is replaced by /rider. Text and a trailing comma around the address
        // are dropped. localhost, a .local name, an IPv4 address and an explicit http port all
        // keep http.
        val cases = mapOf(
            "shop.example/" to "https://shop.example/rider",
            "http://shop.example/menu" to "https://shop.example/rider",
            "see https://shop.example:8443/rider/join/X1, thanks" to "https://shop.example:8443/rider/join/X1",
            "http://localhost/rider/join/L" to "http://localhost/rider/join/L",
            "http://shop.example:8080" to "http://shop.example:8080/rider",
            "http://till.local" to "http://till.local/rider",
            "http://192.168.1.20" to "http://192.168.1.20/rider",
        )
        // The entry is passed as the assertion message, so a failure names the case.
        cases.forEach { (entry, url) -> assertEquals(entry, url, RiderActivity.extractUrl(entry)) }
        // Two words with no address and the empty string both give null.
        assertNull(RiderActivity.extractUrl("two words"))
        assertNull(RiderActivity.extractUrl(""))
    }

    @Test
    fun linkFromAnotherAppLoadsAtStartAndWhileRunning() {
        // setup runs the activity through create, start and resume, so the VIEW link is handled at
        // launch and its http address is upgraded to https. The second link, sent through
        // newIntent to the running activity, loads another host.
        val c = controller(Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/rider/join/Z9")))
        assertEquals("https://shop.example/rider/join/Z9", loadedUrl(c.get()))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/rider/join/Y8")))
        assertEquals("https://other.example/rider/join/Y8", loadedUrl(c.get()))
    }

    @Test
    fun savedShopOpensTheRoutedPageAndRoutesAnOpenPageByHash() {
        signIn("https://shop.example")
        val c = controller(Intent().putExtra("rider_order_id", 42).putExtra("rider_kind", "pool"))
        assertEquals("https://shop.example/rider#pool=42", loadedUrl(c.get()))
        // On an open page the extras are not loaded as a new URL. They are set as location.hash
        // through evaluateJavascript, and kind cancel becomes done, so id 7 gives done=7.
        c.newIntent(Intent().putExtra("rider_order_id", 7).putExtra("rider_kind", "cancel"))
        assertEquals("location.hash=\"done=7\"", shadowOf(page(c.get())).lastEvaluatedJavascript)
        // Without a kind the fragment uses job; without an order id it is empty.
        assertEquals("#job=5", RiderActivity.buildRouteFragment(Intent().putExtra("rider_order_id", 5)))
        assertEquals("", RiderActivity.buildRouteFragment(Intent().putExtra("rider_kind", "pool")))
    }

    @Test
    fun linksInsideThePage() {
        signIn("https://shop.example")
        // The page comes from a link on branch.example while the saved host is shop.example. Both
        // hosts stay in the WebView (false). A tel: link starts the dialer, and any other host is
        // handed to an outside activity (true).
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://branch.example/rider/join/B")))
        val client = RiderWebViewClient(a)
        val view = page(a)!!
        assertFalse(client.shouldOverrideUrlLoading(view, "https://branch.example/rider/jobs"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://shop.example/rider"))
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0812345678"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(view, "https://maps.example/route"))
        assertEquals("https://maps.example/route", shadowOf(a).nextStartedActivity.dataString)

        // intent: opens its app, or its browser_fallback_url when no app takes it; only as a browsable link
        val fallback = "https://fallback.example/app"
        // checkActivities(true) makes startActivity fail for intents that nothing resolves. The
        // only resolvable intent is a browsable VIEW of the fallback address, so the wallet link
        // ends there.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addCategory(Intent.CATEGORY_BROWSABLE), browser)
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(view, "intent://pay#Intent;scheme=wallet;package=com.wallet;S.browser_fallback_url=" + Uri.encode(fallback) + ";end")
        assertEquals(fallback, shadowOf(a).nextStartedActivity.dataString)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wallet://pay")).setPackage("com.wallet").addCategory(Intent.CATEGORY_BROWSABLE), browser)
        client.shouldOverrideUrlLoading(view, "intent://pay#Intent;scheme=wallet;package=com.wallet;end")
        assertEquals("com.wallet", shadowOf(a).nextStartedActivity.`package`)
    }

    @Test
    fun backGoesBackInThePageElseToTheBackground() {
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/rider")))
        val shadow = shadowOf(page(a))
        // While the page can go back, back calls goBack once. Otherwise goBack is not called again
        // and the activity does not finish.
        shadow.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        a.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(a.isFinishing)
    }
}
