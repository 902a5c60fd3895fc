/*
 * Turns a Boolean permission answer into the follow-up action chosen by kind. Kind 0 tells the
 * WebView geolocation callback whether the origin may use location. Kind 1 builds a camera capture
 * intent, or a chooser, for a page's file input and launches it through the activity. Every other
 * kind clears the activity's pending-request flag, marks a denial and passes the answer on to the
 * wrapped function. RiderChromeClient creates kinds 0 and 1 and hands them to the activity's
 * permission flow, or calls them directly.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import results.Failure;
import kotlin.Unit;

import com.dorvitro.rider.RiderActivity;

import java.io.File;

/**
 * Runs once a permission answer arrives. Kind 0 answers a page's geolocation prompt
 * for an origin, kind 1 opens the photo chooser for a file input, any other kind
 * records the answer on the activity and passes it on to the wrapped callback.
 */
public final class PermissionContinuation extends Lambda implements Function1 {
    /**
     * Selects the branch in handlePermissionResult. target and argument are cast according to it.
     */
    public final int kind;
    /**
     * A GeolocationPermissions.Callback for kind 0, and a RiderActivity otherwise.
     */
    public final Object target;
    /**
     * The origin String for kind 0, the FileChooserParams for kind 1, and the Function1 to forward
     * the answer to for any other kind.
     */
    public final Object argument;

    public PermissionContinuation(Object target, int kind, Object argument) {
        super(1);
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object value) {
        Unit result = Unit.INSTANCE;
        // All three cases do the same thing. Unboxing the answer throws if the value is not a
        // non-null Boolean.
        switch (this.kind) {
            case 0:
                handlePermissionResult((Boolean) value);
                return result;
            case 1:
                handlePermissionResult((Boolean) value);
                return result;
            default:
                handlePermissionResult((Boolean) value);
                return result;
        }
    }

    public final void handlePermissionResult(boolean granted) {
        switch (kind) {
            // The third argument, false, means the WebView does not remember the decision, so it
            // asks again on later prompts.
            case 0:
                ((GeolocationPermissions.Callback) target).invoke((String) argument, granted, false);
                return;
            case 1: {
                RiderActivity activity = (RiderActivity) target;
                WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) argument;
                Intent intent;
                if (granted) {
                    Object captureResult;
                    try {
                        // Photos go in a cache subdirectory. mkdirs is a no-op when the directory
                        // already exists.
                        File dir = new File(activity.getCacheDir(), "rider-cam");
                        dir.mkdirs();
                        // drop captures older than a day
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File old : files) {
                                // 86400000 ms is 24 hours. Files modified more than a day ago are
                                // deleted before the new capture is made.
                                if (System.currentTimeMillis() - old.lastModified() > 86400000L) {
                                    old.delete();
                                }
                            }
                        }
                        // The current time in milliseconds keeps file names distinct between
                        // captures.
                        File photo = new File(dir, "proof-" + System.currentTimeMillis() + ".jpg");
                        // The content URI is kept on the activity in pendingUri as well as being
                        // passed to the camera. The FileProvider authority is the package name
                        // plus .fileprovider.
                        Uri uri = activity.pendingUri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", photo);
                        // read and write URI permission for the camera app
                        captureResult = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Throwable e) {
                        // Any Throwable from the directory work or from getUriForFile leaves no
                        // camera intent, and the code below then falls back to the plain chooser.
                        captureResult = new Failure(e);
                    }
                    intent = (Intent) (captureResult instanceof Failure ? null : captureResult);
                } else {
                    intent = null;
                }
                // Three outcomes are possible. If permission is granted and the input asks for
                // capture, the camera intent launches directly. If it is granted but capture is
                // not requested, a chooser opens with the camera as an extra initial option. If it
                // is denied or the intent failed, a chooser without the camera opens.
                if (!params.isCaptureEnabled() || intent == null) {
                    // The title string is passed as given.
                    Intent chooser = Intent.createChooser(params.createIntent(),
                            "\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b");
                    if (intent != null) {
                        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{intent});
                    }
                    intent = chooser;
                }
                // If the launch throws, the pending WebView callback gets null and is cleared, so
                // the page is not left waiting for a file.
                try {
                    activity.fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    ValueCallback callback = activity.fileChooserCallback;
                    if (callback != null) {
                        callback.onReceiveValue(null);
                    }
                    activity.fileChooserCallback = null;
                }
                return;
            }
            default: {
                RiderActivity activity = (RiderActivity) target;
                // The request is no longer in flight. permissionBlocked is only ever set here,
                // never cleared, so a single denial leaves it true.
                activity.permissionRequested = false;
                if (!granted) {
                    activity.permissionBlocked = true;
                }
                ((Function1) argument).invoke(granted);
                return;
            }
        }
    }
}
