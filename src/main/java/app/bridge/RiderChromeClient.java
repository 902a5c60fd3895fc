/*
 * Connects the WebView's geolocation prompts and file-input requests to the activity's permission
 * handling. Both paths either answer at once when permission is already held or route a
 * PermissionContinuation through the activity's permission launcher, and that continuation
 * finishes the work once the answer arrives.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.sensor.Checks;

import com.dorvitro.rider.LocationTrackingService;
import com.dorvitro.rider.RiderActivity;

import androidx.core.content.ContextCompat;

public final class RiderChromeClient extends WebChromeClient {
    public final RiderActivity activity;

    public RiderChromeClient(RiderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Checks.requireNotNullParam(origin, "origin");
        Checks.requireNotNullParam(callback, "callback");
        // Prompts from any origin other than the page currently recorded by
        // RiderWebViewClient.onPageStarted are refused without asking the user.
        if (!Checks.areEqual(RiderActivity.originOf(origin), this.activity.currentOrigin)) {
            callback.invoke(origin, false, false);
            return;
        }
        if (LocationTrackingService.hasLocationPermission(this.activity)) {
            callback.invoke(origin, true, false);
        } else {
            // A kind 0 continuation later answers this callback for this origin with the user's
            // choice.
            RiderActivity.requestLocationPermission(this.activity, new PermissionContinuation(callback, 0, origin));
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback cb, FileChooserParams params) {
        Checks.requireNotNullParam(view, "view");
        Checks.requireNotNullParam(cb, "cb");
        Checks.requireNotNullParam(params, "params");
        RiderActivity activity = this.activity;
        // Only one file request can be pending. An older callback is answered with null before it
        // is replaced, because the WebView waits for an answer to each callback.
        ValueCallback valueCallback = activity.fileChooserCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = cb;
        // true when CAMERA is not yet granted, meaning the user has to be asked first.
        boolean needsCamera = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED;
        PermissionContinuation permissionContinuation = new PermissionContinuation(activity, 1, params);
        if (needsCamera) {
            // The camera request reuses the location launcher and its callback slot, so the kind 1
            // continuation runs when the camera answer comes back.
            activity.locationCallback = permissionContinuation;
            String[] permissions = new String[]{"android.permission.CAMERA"};
            activity.locationPermissionLauncher.launch(permissions);
        } else {
            // With the camera already granted, the chooser or capture intent is built and launched
            // right away.
            permissionContinuation.invoke(Boolean.TRUE);
        }
        // Returning true tells the WebView that the app takes over the request and will answer cb.
        return true;
    }
}
