/*
 * Methods exposed to the page loaded in RiderActivity's WebView. Every call that changes state
 * first needs a current origin, and most also need a stored session. The page uses
 * SharedPreferences flags in SessionStore to drive the job watch, location tracking and the stored
 * session. These calls arrive off the UI thread, so permission requests go to the UI thread as
 * ActivityTask kinds 0, 1 and 2. The services' static active and watching flags decide whether a
 * start or stop is needed.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import app.sensor.Checks;

import com.dorvitro.rider.JobWatchService;
import com.dorvitro.rider.LocationTrackingService;
import com.dorvitro.rider.RiderActivity;

import watch.WatchControl;

import text.Strings;

import java.util.regex.Pattern;

public final class WebBridge {
    public final RiderActivity activity;

    public WebBridge(RiderActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void watch(String availability, int pay, String currency) {
        Checks.checkNotNullParameter(availability, "availability");
        Checks.checkNotNullParameter(currency, "currency");
        // Without a current origin or a stored session, the signal is ignored.
        if (this.activity.currentOrigin == null) {
            return;
        }
        SessionStore sessionStore = this.activity.store;
        if (sessionStore == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        if (!sessionStore.hasSession()) {
            return;
        }
        int length = currency.length();
        boolean shouldStop = false;
        // A currency is saved only if it has 1 to 4 characters and differs from the saved value,
        // which avoids a write on every call; an empty or longer value leaves the saved one as it
        // was.
        if (1 <= length && length < 5) {
            SessionStore sessionStore2 = this.activity.store;
            if (sessionStore2 == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            String savedCurrency = sessionStore2.prefs.getString("currency", "");
            if (!Checks.areEqual(currency, savedCurrency != null ? savedCurrency : "")) {
                SessionStore sessionStore3 = this.activity.store;
                if (sessionStore3 == null) {
                    Checks.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                sessionStore3.prefs.edit().putString("currency", currency).apply();
            }
        }
        boolean available = Checks.areEqual(availability, "available");
        // The watch is wanted when the rider is available or the offered pay is positive; for
        // example, availability "busy" with pay 0 takes the stop path.
        if (available || pay > 0) {
            SessionStore sessionStore4 = this.activity.store;
            if (sessionStore4 == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            // Read before setWatchWanted(true), so the first request can be told apart from
            // repeats.
            boolean wasWanted = sessionStore4.prefs.getBoolean("watch_wanted", false);
            sessionStore4.setWatchWanted(true);
            if (available) {
                SessionStore sessionStore5 = this.activity.store;
                if (sessionStore5 == null) {
                    Checks.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                // Only an explicit available signal refreshes this timestamp; positive pay on its
                // own does not.
                sessionStore5.prefs.edit().putLong("watch_signal_at", System.currentTimeMillis()).apply();
            }
            if (!JobWatchService.watching) {
                WatchControl.startWatch(this.activity);
                // Notification permission is requested only on the change to wanted, and only when
                // the watch was not already running.
                if (!wasWanted) {
                    this.activity.runOnUiThread(new ActivityTask(this.activity, 0));
                    return;
                }
                return;
            }
            return;
        }
        SessionStore sessionStore6 = this.activity.store;
        if (sessionStore6 == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        // Stops when the watch is still wanted or still running, so a stop signal with nothing to
        // stop writes nothing; for example, watch_wanted true with watching false still clears the
        // flag and calls stopWatch.
        if (sessionStore6.prefs.getBoolean("watch_wanted", false)) {
            shouldStop = true;
        } else {
            if (JobWatchService.watching) {
                shouldStop = true;
            }
        }
        if (!shouldStop) {
            return;
        }
        SessionStore sessionStore7 = this.activity.store;
        if (sessionStore7 == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        sessionStore7.setWatchWanted(false);
        WatchControl.stopWatch(this.activity);
    }

    @JavascriptInterface
    public final void setToken(String origin, String token) {
        Checks.checkNotNullParameter(origin, "origin");
        Checks.checkNotNullParameter(token, "token");
        String currentOrigin = this.activity.currentOrigin;
        // The origin must exactly equal the activity's current origin, so a token is accepted only
        // from the page that is loaded now.
        if (currentOrigin == null || !Checks.areEqual(origin, currentOrigin)) {
            return;
        }
        // The token must be exactly 64 lowercase hex characters; anything else, including
        // uppercase, is ignored without notice.
        Pattern pattern = Pattern.compile("^[a-f0-9]{64}$");
        Checks.checkNotNullExpressionValue(pattern, "compile(...)");
        if (pattern.matcher(token).matches()) {
            SessionStore sessionStore = this.activity.store;
            if (sessionStore == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            // Checked before the host and token are written, so a first session is still
            // recognized.
            boolean firstSession = !sessionStore.hasSession();
            sessionStore.prefs.edit().putString("host", origin).apply();
            sessionStore.prefs.edit().putString("token", token).apply();
            if (firstSession) {
                // On the first session, the location permission request runs with the onboarding
                // follow-up.
                this.activity.runOnUiThread(new ActivityTask(this.activity, 1));
            }
        }
    }

    @JavascriptInterface
    public final void jobActive(boolean active, String label) {
        Checks.checkNotNullParameter(label, "label");
        if (this.activity.currentOrigin == null) {
            return;
        }
        SessionStore sessionStore = this.activity.store;
        if (sessionStore == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        if (!sessionStore.hasSession()) {
            return;
        }
        // Starting a job stores the active flag, the normalized label and the signal time, then
        // asks for location permission; tracking starts only if permission is granted.
        if (active) {
            SessionStore sessionStore2 = this.activity.store;
            if (sessionStore2 == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            sessionStore2.prefs.edit().putBoolean("job_active", true).apply();
            SessionStore sessionStore3 = this.activity.store;
            if (sessionStore3 == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            sessionStore3.prefs.edit().putString("job_label", Strings.normalize(label)).apply();
            SessionStore sessionStore4 = this.activity.store;
            if (sessionStore4 == null) {
                Checks.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            sessionStore4.prefs.edit().putLong("job_signal_at", System.currentTimeMillis()).apply();
            this.activity.runOnUiThread(new ActivityTask(this.activity, 2));
            return;
        }
        SessionStore sessionStore5 = this.activity.store;
        if (sessionStore5 == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        // Stops only when the job flag is set or tracking is running, so repeated inactive signals
        // do nothing.
        if (!sessionStore5.prefs.getBoolean("job_active", false)) {
            if (!LocationTrackingService.active) {
                return;
            }
        }
        SessionStore sessionStore6 = this.activity.store;
        if (sessionStore6 == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        sessionStore6.prefs.edit().putBoolean("job_active", false).apply();
        LocationTrackingService.stop(this.activity);
    }

    @JavascriptInterface
    public final String appVersion() {
        return "0.2.0";
    }

    @JavascriptInterface
    public final boolean isTracking() {
        // This and isWatching just read the static flags and need no origin or session.
        return LocationTrackingService.active;
    }

    @JavascriptInterface
    public final boolean isWatching() {
        return JobWatchService.watching;
    }

    @JavascriptInterface
    public final void clearToken() {
        // Needs only a current origin, not a session, so it also stops services that are still
        // running after the session is gone.
        if (this.activity.currentOrigin == null) {
            return;
        }
        SessionStore sessionStore = this.activity.store;
        if (sessionStore == null) {
            Checks.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        sessionStore.clearSession();
        LocationTrackingService.stop(this.activity);
        WatchControl.stopWatch(this.activity);
    }
}
