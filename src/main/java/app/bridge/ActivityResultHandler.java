/*
 * Receives activity results for RiderActivity and routes them by kind. Kind 0 takes a
 * permission-request result map and tells the activity's pending locationCallback whether any
 * permission was granted. Any other kind takes a file-chooser result and hands the chosen URI to
 * the WebView's pending fileChooserCallback. In both paths the activity's one-shot fields are read
 * and cleared before the callback runs, so each stored callback is answered at most once.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

import kotlin.jvm.functions.Function1;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ActivityResultHandler implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult; it must match the result type the launcher delivers,
     * because the result is cast without a check.
     */
    public final int kind;
    public final RiderActivity activity;

    public ActivityResultHandler(RiderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        // Starts true and becomes false only when no grant value is true, so one granted
        // permission out of several is enough.
        boolean anyGranted = true;
        switch (kind) {
            case 0:
                Map map = (Map) result;
                Checks.checkNotNullParameter(activity, "this$0");
                Function1 callback = activity.locationCallback;
                // Cleared before invoking, so the callback can install a new locationCallback and
                // launch another request; clearing afterwards would wipe out that new one.
                activity.locationCallback = null;
                if (callback != null) {
                    Collection grants = map.values();
                    if (!(grants instanceof Collection) || !grants.isEmpty()) {
                        Iterator values = grants.iterator();
                        while (true) {
                            if (values.hasNext()) {
                                // Values are Boolean grant flags keyed by permission name, and the
                                // first true ends the scan; for example, {FINE=false, COARSE=true}
                                // reports true.
                                if (((Boolean) values.next()).booleanValue()) {
                                    break;
                                }
                            } else {
                                anyGranted = false;
                                break;
                            }
                        }
                    } else {
                        // An empty result map reports false.
                        anyGranted = false;
                    }
                    callback.invoke(Boolean.valueOf(anyGranted));
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) result;
                Checks.checkNotNullParameter(activity, "this$0");
                ValueCallback valueCallback = activity.fileChooserCallback;
                activity.fileChooserCallback = null;
                Uri[] uris = null;
                Intent intent = activityResult.getData();
                Uri data = intent != null ? intent.getData() : null;
                Uri pendingUri = activity.pendingUri;
                // Cleared together with the callback, so a later chooser result cannot reuse a
                // stale pending URI.
                activity.pendingUri = null;
                // A URI returned in the intent takes precedence over pendingUri. On cancel uris
                // stays null, and passing null still completes the WebView's pending chooser
                // request.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    if (data != null) {
                        uris = new Uri[]{data};
                    } else if (pendingUri != null) {
                        uris = new Uri[]{pendingUri};
                    }
                }
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(uris);
                    return;
                }
                return;
        }
    }
}
