/*
 * Hosts a shop's rider web app in a single WebView, or a native setup screen when no shop address
 * is saved and no link opened the app. Links from launch and new intents are normalized by
 * extractUrl to an origin plus /rider or a /rider/join/ path. Order extras become a hash fragment
 * that either builds the start URL or re-routes the page already loaded. openPage creates the
 * WebView lazily and records currentOrigin, which handleExternalUrl compares against to keep a
 * navigation inside or hand it to another app. showSetupScreen destroys the WebView, so the next
 * openPage builds a fresh one.
 */
package com.dorvitro.rider

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.text.InputType
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.bridge.ActivityAction
import app.bridge.ActivityResultHandler
import app.bridge.BatterySettingsClickHandler
import app.bridge.DialogClickHandler
import app.bridge.PermissionContinuation
import app.bridge.RiderChromeClient
import app.bridge.RiderWebViewClient
import app.bridge.SessionStore
import app.bridge.WebBridge
import app.ui.Palette
import org.json.JSONObject

// Rider app — WebView wrapper with a native GPS service.
// - onCreate loads saved host
// - setup screen if not yet set
// - WebView with JS bridge (AndroidRider)
// - Location permission request, battery opt exemption
class RiderActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; every other method reads it, so it must not be touched
     * before onCreate runs.
     */
    lateinit var store: SessionStore
    /**
     * Holds either the WebView or the setup ScrollView; both paths call removeAllViews before
     * adding, so only one is ever shown.
     */
    private lateinit var root: FrameLayout
    /**
     * Null before the first openPage and while the setup screen is up; onNewIntent and
     * onBackPressed branch on this.
     */
    private var webView: WebView? = null

    /**
     * Origin of the last URL given to openPage, or null if it had no host; volatile so a read on
     * another thread sees the latest write.
     */
    @JvmField @Volatile var currentOrigin: String? = null

    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pendingUri: Uri? = null
    @JvmField var locationCallback: ((Boolean) -> Unit)? = null
    @JvmField var permissionRequested = false
    /**
     * When true, requestLocationPermission answers false at once without showing its dialog.
     */
    @JvmField var permissionBlocked = false
    @JvmField var overlayPending = false

    // Any grant counts; the callback slot is cleared before the callback runs.
    @JvmField val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> ActivityResultHandler(this, 0).onActivityResult(results) }

    // The picked file's URI, else on OK the photo's URI, else null.
    @JvmField
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> ActivityResultHandler(this, 1).onActivityResult(result) }

    companion object {
        /**
         * True only between onResume and onPause; it lives in the companion, so every instance
         * shares one flag.
         */
        @JvmField
        @Volatile
        var resumed = false

        @JvmStatic
        fun requestLocationPermission(activity: RiderActivity, callback: (Boolean) -> Unit) =
            activity.requestLocationPermission(callback)

        @JvmStatic
        fun promptBatteryOptimization(activity: RiderActivity) = activity.promptBatteryOptimization()

        @JvmStatic
        fun handleExternalUrl(activity: RiderActivity, uri: Uri) = activity.handleExternalUrl(uri)

        // Build the deep-link route fragment from the intent extras:
        // pool -> #pool=, cancel -> #done=, anything else -> #job=. Empty without an order id.
        fun buildRouteFragment(intent: Intent?): String {
            // A null intent or a missing extra gives 0, which returns "" just as a negative id
            // does. For example, id 42 with kind "cancel" gives "#done=42", and id 42 with no kind
            // gives "#job=42".
            val orderId = intent?.getIntExtra("rider_order_id", 0) ?: 0
            if (orderId <= 0) return ""
            val kind = intent?.getStringExtra("rider_kind")
            val prefix = when (kind) {
                "pool" -> "#pool="
                "cancel" -> "#done="
                else -> "#job="
            }
            return "$prefix$orderId"
        }

        // Origin = scheme://host[:port] of a URL, null if unparseable
        @JvmStatic
        fun originOf(url: String?): String? {
            if (url == null) return null
            // A URL with no host, such as "tel:123", yields null rather than a bare scheme.
            val u = runCatching { Uri.parse(url) }.getOrNull() ?: return null
            val host = u.host ?: return null
            return u.scheme + "://" + host + if (u.port > 0) ":${u.port}" else ""
        }

        // Invite link or bare shop address -> <origin>/rider/join/... or <origin>/rider.
        // http is kept only for an explicit port, localhost, *.local or an IPv4 host.
        fun extractUrl(text: String): String? {
            val t = text.trim()
            val match = Regex("""https?://\S+""").find(t)?.value?.trim('.', ',', ')', '"', '\'')
            val candidate = match ?: run {
                if (t.isNotEmpty() && !t.contains(' ')) "https://" + t.trim('/') else return null
            }
            val uri = runCatching { Uri.parse(candidate) }.getOrNull() ?: return null
            val host = uri.host
            if (host.isNullOrBlank()) return null
            // Only checks four dot-separated groups of one to three digits; the numbers are not
            // range-checked.
            val isIp = Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(host)
            // True means http is kept; any other scheme, or http to an ordinary hostname without a
            // port, comes out as https.
            val secure = uri.scheme == "http" &&
                (uri.port > 0 || host == "localhost" || host.endsWith(".local") || isIp)
            val scheme = if (secure) "http" else "https"
            val port = if (uri.port > 0) ":${uri.port}" else ""
            val path = uri.path ?: ""
            val normalized = if (path.startsWith("/rider/join/")) "$scheme://$host$port$path"
            else "$scheme://$host$port/rider"
            return normalized
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SessionStore.get(this)

        root = FrameLayout(this).apply { setBackgroundColor(Palette.background) }
        setContentView(root)

        // A link that opened the app wins over the saved host; a link extractUrl rejects falls
        // back to the saved host.
        val initialUrl = when {
            intent?.action == Intent.ACTION_VIEW -> intent?.dataString?.let { extractUrl(it) }
            else -> null
        }

        if (initialUrl != null) {
            openPage(initialUrl)
        } else {
            val host = store.getHost()
            // A first launch with no saved host shows setup with no error text.
            if (host == null) showSetupScreen(null)
            else openPage(host + "/rider" + buildRouteFragment(intent))
        }

        // ออโต้: เปิดแอปทีไรที่เคยกดเริ่มงานไว้ → กลับมาเริ่มดึง GPS
        if (store.hasSession() && store.prefs.getBoolean("job_active", false) &&
            LocationTrackingService.hasLocationPermission(this)
        ) {
            // Only runs when permission is already granted, so no permission prompt is shown on
            // launch.
            LocationTrackingService.start(this)
        }
        // คอยรับงานอัตโนมัติ
        if (store.hasSession() && store.prefs.getBoolean("watch_wanted", false) &&
            !JobWatchService.watching
        ) {
            // The watching check keeps a second start from being issued while the service already
            // reports it is watching.
            JobWatchService.start(this)
        }
    }

    // Ask to exempt the app from battery optimization
    fun promptBatteryOptimization() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The dialog appears only while the app is still subject to battery optimization; "skip"
        // just closes it.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            AlertDialog.Builder(this)
                .setTitle("ปิดการประหยัดแบตให้แอปนี้")
                .setMessage(
                    "มือถือหลายรุ่นหยุดแอปที่ทำงานเบื้องหลังเพื่อประหยัดแบต แล้วตำแหน่งจะค้างกลางทาง กด \"อนุญาต\" ในหน้าถัดไป\n\nถ้าเป็น Xiaomi/OPPO/vivo ให้ตั้ง \"ไม่จำกัด\" ในการตั้งค่าแบตของแอปด้วย"
                )
                .setPositiveButton("อนุญาต", BatterySettingsClickHandler(this, 0))
                .setNegativeButton("ข้าม", null)
                .create().show()
        }
    }

    // Location permission: explain first, then request; answers false while a request is pending or was denied
    fun requestLocationPermission(callback: (Boolean) -> Unit) {
        // Granted permission answers true at once with no dialog.
        if (LocationTrackingService.hasLocationPermission(this)) {
            callback(true)
            return
        }
        if (permissionRequested || permissionBlocked) {
            callback(false)
            return
        }
        // Set before the dialog shows, so a second call while it is open gets false instead of a
        // second dialog.
        permissionRequested = true
        // The callback is wrapped once here; the negative button below sends false through the
        // same wrapper.
        val done = PermissionContinuation(this, 2, callback)
        AlertDialog.Builder(this)
            .setTitle("อนุญาตตำแหน่ง")
            .setMessage(
                "แอปส่งตำแหน่งให้ร้านและลูกค้าเห็นเฉพาะตอนคุณกำลังไปส่งของ (หลังกด \"รับของแล้ว\" จนส่งเสร็จ) ไม่มีงาน = ไม่ส่ง\n\nกด \"อนุญาต\" แล้วเลือก \"ขณะใช้แอป\" หรือ \"ตำแหน่งที่แน่นอน\""
            )
            .setPositiveButton("อนุญาต", DialogClickHandler(this, done, 0))
            .setNegativeButton("ไม่ตอนนี้") { _, _ -> done.invoke(false) }
            .setCancelable(false)
            .create().show()
    }

    // Same-origin http(s) stays in the WebView (false); anything else is handed to another app (true)
    fun handleExternalUrl(uri: Uri): Boolean {
        val scheme = uri.scheme ?: ""
        // Only http(s) URLs can stay inside; the origin must match currentOrigin or the saved host
        // exactly as strings, so scheme and port both count.
        if (scheme == "http" || scheme == "https") {
            val origin = originOf(uri.toString())
            if (origin != null) {
                if (origin == currentOrigin) return false
                if (origin == store.getHost()) return false
            }
        }
        // tel opens the dialer, intent: URIs are parsed, and any other scheme, including
        // cross-origin http(s), becomes a plain VIEW.
        val intent = when (uri.scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "intent" -> runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }
                .getOrNull()?.apply {
                    // The parsed intent keeps only its implicit parts: URI-grant flags are cleared
                    // and selector and component are removed, so Android resolves it only among
                    // activities that accept the BROWSABLE category.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    selector = null
                    component = null
                }
            else -> Intent(Intent.ACTION_VIEW, uri)
        }
        // A parse failure leaves this null, so nothing launches, yet the method still returns
        // true.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no handler, the browser_fallback_url extra of the intent URI is opened in a
                // browser; if that also fails, it is ignored.
                val fallback = runCatching {
                    Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        .getStringExtra("browser_fallback_url")
                }.getOrNull()
                if (fallback != null) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addCategory(Intent.CATEGORY_BROWSABLE))
                    } catch (t: Throwable) {
                    }
                }
            }
        }
        // True even when nothing could be launched, so an external URL never loads inside the
        // WebView.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val url = when (intent.action) {
            // A new link replaces the current page and skips any order routing.
            Intent.ACTION_VIEW -> intent.dataString?.let { extractUrl(it) }
            else -> null
        }
        if (url != null) {
            openPage(url)
            return
        }
        val frag = buildRouteFragment(intent)
        val w = webView
        // With a page already loaded, only the hash changes, e.g. "#pool=7" runs
        // location.hash="pool=7" without a reload.
        if (frag.isNotEmpty() && w != null) {
            // SPA already loaded - route via hash; JSONObject.quote escapes the value
            val cleanHash = frag.removePrefix("#")
            w.evaluateJavascript("location.hash=" + JSONObject.quote(cleanHash), null)
        } else if (frag.isNotEmpty()) {
            // No WebView yet - load fresh URL
            val host = store.getHost()
            // On the setup screen with a saved host, the fragment is loaded as a fresh page; with
            // no host, the extras are dropped.
            if (host != null) openPage(host + "/rider" + frag)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // เช็กอัปเดต OTA ไม่ถี่กว่า 6 ชม./ครั้ง
        val host = store.getHost()
        if (host != null) {
            val now = System.currentTimeMillis()
            // 6 h is 21,600,000 ms, and a missing timestamp of 0 always passes.
            if (now - store.prefs.getLong("ota_checked_at", 0L) >= 6 * 60 * 60 * 1000L) {
                // Written before the check starts, so resumes inside the window start no new
                // thread even if this check fails.
                store.prefs.edit().putLong("ota_checked_at", System.currentTimeMillis()).apply()
                // The check runs off the main thread and holds a reference to this activity.
                Thread { OtaManager.checkAndPrompt(this@RiderActivity, host) }.start()
            }
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    fun openPage(url: String) {
        // An existing WebView is reused, so settings, the bridge and clients are applied only when
        // one is created.
        val wv = webView ?: run {
            WebView(this).apply {
                root.removeAllViews()
                root.addView(
                    this,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                webView = this

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    setGeolocationEnabled(true)
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = false
                    allowContentAccess = false
                    setSupportMultipleWindows(false)
                    cacheMode = WebSettings.LOAD_DEFAULT
                    // Appended once at creation; reusing the WebView keeps it from being appended
                    // twice.
                    userAgentString = userAgentString + " KestrelRiderApp/0.2.0"
                }
                CookieManager.getInstance().setAcceptCookie(true)
                // Injected as window.AndroidRider for whatever page this WebView loads.
                addJavascriptInterface(WebBridge(this@RiderActivity), "AndroidRider")
                webViewClient = RiderWebViewClient(this@RiderActivity)
                webChromeClient = RiderChromeClient(this@RiderActivity)
            }
        }
        // Set before loadUrl so that handleExternalUrl, during this load, compares against the new
        // origin.
        currentOrigin = originOf(url)
        wv.loadUrl(url)
    }

    // setup screen - native (no dependency on web)
    fun showSetupScreen(errorMsg: String?) {
        // Destroyed rather than hidden; the null signals setup mode, and the next openPage builds
        // a new WebView with a new bridge.
        webView?.let { root.removeView(it); it.destroy() }
        webView = null

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(36), dp(20), dp(24))
        }

        content.addView(createText("Kestrel ไรเดอร์", sp = 24f, color = Palette.titleColor, bold = true))

        content.addView(createText(
            "เปิด \"ลิงก์เชิญ\" ที่ร้านส่งให้ (LINE/SMS) บนมือถือเครื่องนี้ แล้วเลือกเปิดด้วยแอปนี้ หรือคัดลอกลิงก์มาวางด้านล่าง",
            sp = 15f, color = Palette.hintColor, bold = false
        ).apply { setPadding(0, dp(8), 0, dp(16)) })

        val urlInput = EditText(this).apply {
            hint = "วางลิงก์เชิญ หรือที่อยู่ร้าน เช่น shop.kestrel.example"
            setInputType(InputType.TYPE_CLASS_TEXT)
            setTextColor(Palette.titleColor)
            setHintTextColor(Palette.hintColor)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            val bg = GradientDrawable().apply {
                setColor(Palette.fieldColor)
                cornerRadius = dp(10).toFloat()
                Palette.strokeColor?.let { setStroke(dp(1), it) }
            }
            background = bg
        }
        content.addView(urlInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // The error line is added only when showSetupScreen was called with a message.
        if (errorMsg != null) {
            content.addView(createText(errorMsg, sp = 14f, color = Palette.subtitleColor, bold = false).apply {
                setPadding(0, dp(8), 0, 0)
            })
        }

        val brand = Palette.buttonColor
        content.addView(createText("เปิด", sp = 17f, color = Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
            isClickable = true
            minHeight = dp(48)
            setPadding(dp(16), dp(13), dp(16), dp(13))
            background = roundedBackground(brand)
            setOnClickListener { ActivityAction(this@RiderActivity, urlInput, 0).invoke() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(52)
        ).apply { topMargin = dp(12) })

        content.addView(createText("วางจากคลิปบอร์ด", sp = 14f, color = Palette.titleColor, bold = false).apply {
            gravity = Gravity.CENTER; isClickable = true
            minHeight = dp(44)
            setPadding(dp(14), dp(11), dp(14), dp(11))
            background = roundedBackground(Palette.fieldColor)
            setOnClickListener { ActivityAction(this@RiderActivity, urlInput, 1).invoke() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) })

        content.addView(createText("เวอร์ชัน 0.2.0", sp = 12f, color = Palette.hintColor, bold = false).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, 0)
        })

        root.removeAllViews()
        // The ScrollView replaces whatever root held, including any leftover WebView.
        root.addView(ScrollView(this).apply { addView(content) })
    }

    /**
     * Rounds to the nearest pixel, e.g. at density 2.75 dp(20) is 55 and dp(13) is round(35.75) =
     * 36.
     */
    fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    fun createText(text: String, sp: Float, color: Int, bold: Boolean): TextView = TextView(this).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
        // Keeps the current font family and only adds bold.
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    fun roundedBackground(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(10).toFloat()
    }

    override fun onBackPressed() {
        val wv = webView
        // Web history is walked back first; after that the task goes to the background instead of
        // finishing, so the page stays loaded.
        if (wv != null && wv.canGoBack()) wv.goBack() else moveTaskToBack(true)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // Writes in-memory cookies to storage on each pause, so the web session survives if the
        // process is later killed.
        CookieManager.getInstance().flush()
    }
}
