/*
 * Keeps the activity informed of the current page origin and lets RiderActivity.handleExternalUrl
 * decide on each navigation. Both URL-loading overloads, the request-based one and the older
 * String-based one, reduce to the same Uri check.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

public final class RiderWebViewClient extends WebViewClient {
    public final RiderActivity activity;

    public RiderWebViewClient(RiderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        Checks.requireNotNullParam(view, "view");
        RiderActivity activity = this.activity;
        // Runs at the start of every page load. RiderChromeClient compares geolocation prompts
        // against this origin.
        activity.currentOrigin = RiderActivity.originOf(url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Checks.requireNotNullParam(view, "view");
        Checks.requireNotNullParam(req, "req");
        Uri url = req.getUrl();
        Checks.requireNotNullValue(url, "getUrl(...)");
        RiderActivity activity = this.activity;
        // A true return stops the WebView from loading the URL itself.
        return RiderActivity.handleExternalUrl(activity, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String u) {
        Checks.requireNotNullParam(view, "view");
        Checks.requireNotNullParam(u, "u");
        // The String overload parses to a Uri so that both overloads share one decision.
        Uri uri = Uri.parse(u);
        Checks.requireNotNullValue(uri, "parse(...)");
        return RiderActivity.handleExternalUrl(this.activity, uri);
    }
}
