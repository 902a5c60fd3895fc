/*
 * Gives every test class a shared base. resetApp clears the app's statics and the FileProvider
 * cache before each test and starts a fresh ShopServer, and stopShop stops it afterwards. signIn
 * and grantLocation put a saved session or a permission in place before a launch. The launch
 * helpers build RiderActivity through Robolectric, and the view helpers find its labels, field,
 * buttons and WebView by walking the window's view tree.
 */
package com.dorvitro.rider

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import app.bridge.SessionStore
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ShopServer

/**
 * A token in the form the bridge accepts: 64 lowercase hex characters. WebBridgeTest shows an
 * uppercased copy or one a character shorter is refused, and signIn both saves it and adds it to
 * the shop's riders.
 */
const val TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"

/** Resets the app's statics between tests (Robolectric keeps classes loaded) and starts a stand-in shop. */
abstract class RiderTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved on every access, so it follows whatever SessionStore.get returns after resetApp
     * cleared SessionStore.instance.
     */
    val store: SessionStore get() = SessionStore.get(app)
    lateinit var shop: ShopServer

    @Before
    fun resetApp() {
        SessionStore.instance = null
        RiderActivity.resumed = false
        LocationTrackingService.active = false
        JobWatchService.watching = false
        // FileProvider keeps each authority's roots statically, while each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shop = ShopServer()
    }

    @After
    fun stopShop() = shop.stop()

    fun signIn(host: String = shop.url) {
        // An ota_checked_at of half of Long.MAX_VALUE marks the update check as already done, so
        // launches after signIn queue no download. UpdateTest.resume removes the key to get a
        // check.
        store.prefs.edit().putString("host", host).putString("token", TOKEN).putLong("ota_checked_at", Long.MAX_VALUE / 2).apply()
        shop.riders += TOKEN
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    fun controller(intent: Intent? = null): ActivityController<RiderActivity> =
        Robolectric.buildActivity(RiderActivity::class.java, intent).setup()

    fun launch(intent: Intent? = null): RiderActivity = controller(intent).get()

    /**
     * Depth-first from the decor view, each parent before its children. The first match that
     * button() returns is therefore the earliest in tree order.
     */
    fun views(a: RiderActivity): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return all
    }

    /**
     * EditText is a TextView, so it is excluded to keep typed text out of the labels.
     */
    fun texts(a: RiderActivity) = views(a).filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }
    /**
     * single() throws unless the screen holds exactly one EditText.
     */
    fun field(a: RiderActivity) = views(a).filterIsInstance<EditText>().single()
    fun button(a: RiderActivity, label: String) = views(a).first { it is TextView && it.text.toString() == label }
    /**
     * singleOrNull gives null both before any WebView exists and if more than one did.
     */
    fun page(a: RiderActivity) = views(a).filterIsInstance<WebView>().singleOrNull()
    fun loadedUrl(a: RiderActivity): String? = page(a)?.let { shadowOf(it).lastLoadedUrl }
}
