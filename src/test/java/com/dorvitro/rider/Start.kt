/*
 * Runs one launch of the app for a person to watch rather than to check: nothing is asserted, and
 * every outcome goes to standard output.
 */
package com.dorvitro.rider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopServer
import java.io.File

/**
 * The README's start command (not a test; surefire runs it only when named): RiderActivity in
 * Robolectric against the stand-in shop, which serves -Dshop (a state file) on -Dport. It prints the
 * setup screen, types -Dlink into it, presses open and prints what the app shows then.
 */
@RunWith(RobolectricTestRunner::class)
class Start : RiderTest() {
    @Test
    fun start() {
        // The ShopServer made in resetApp is stopped first. Reassigning shop means stopShop stops
        // the loaded one after the run.
        shop.stop()
        shop = ShopServer.load(File(System.getProperty("shop", "stubs/shop.json")), System.getProperty("port", "8080").toInt())
        println("Stand-in shop at " + shop.url)
        val a = launch()
        println("Setup screen: " + texts(a).joinToString(" | "))
        // Without -Dlink the run ends after printing the setup screen.
        val link = System.getProperty("link") ?: return
        field(a).setText(link)
        button(a, "เปิด").performClick()
        // A rejected link leaves no WebView, so loadedUrl is null and the setup screen, now with
        // its error text, is printed again.
        println(loadedUrl(a)?.let { "WebView loads: $it" } ?: ("Setup screen: " + texts(a).joinToString(" | ")))
    }
}
