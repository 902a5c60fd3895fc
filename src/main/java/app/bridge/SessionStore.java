/*
 * A process-wide store on the private "rider" preferences that holds the server host, auth token,
 * job state and watch lists. Readers treat blank strings as absent, hasSession requires both host
 * and token, and clearSession logs out by removing the token while keeping the host.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import kotlin.text.StringsKt;

/**
 * Persisted rider session: server host, token and the job and watch switches.
 */
public final class SessionStore {
    private static final String KEY_HOST = "host";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_JOB_ACTIVE = "job_active";

    private static final String KEY_JOB_LABEL = "job_label";

    private static final String KEY_WATCH_WANTED = "watch_wanted";

    private static final String KEY_WATCH_SEEN = "watch_seen";

    private static final String KEY_WATCH_OPEN = "watch_open";

    /**
     * volatile lets the unsynchronized first read in get see a fully built store.
     */
    public static volatile SessionStore instance;

    public final SharedPreferences prefs;

    public SessionStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The one store of the app, on its private preferences. */
    public static SessionStore get(Context context) {
        // Double-checked locking: the lock is taken only while no store exists, and the second
        // read inside it stops two threads from both creating one.
        SessionStore store = instance;
        if (store == null) {
            synchronized (SessionStore.class) {
                store = instance;
                if (store == null) {
                    // The application context is used, so the store does not keep the caller's
                    // context alive.
                    store = new SessionStore(context.getApplicationContext().getSharedPreferences("rider", Context.MODE_PRIVATE));
                    instance = store;
                }
            }
        }
        return store;
    }

    public final String getHost() {
        String host = prefs.getString(KEY_HOST, null);
        // A missing, empty or whitespace-only value all come back as null.
        return host != null && !StringsKt.isBlank(host) ? host : null;
    }

    public final String getToken() {
        String token = prefs.getString(KEY_TOKEN, null);
        return token != null && !StringsKt.isBlank(token) ? token : null;
    }

    public final boolean hasSession() {
        return getHost() != null && getToken() != null;
    }

    /**
     * Splits the stored text on commas and drops blank pieces. For example, "a,,b, " gives [a, b],
     * and a missing value gives an empty list.
     */
    public final ArrayList getSeenWatches() {
        String seen = prefs.getString(KEY_WATCH_SEEN, "");
        Iterable parts = StringsKt.split(seen != null ? seen : "", new char[]{','}, false, 0);
        ArrayList list = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                list.add(part);
            }
        }
        return list;
    }

    public final void setWatchWanted(boolean wanted) {
        prefs.edit().putBoolean(KEY_WATCH_WANTED, wanted).apply();
    }

    /**
     * The host is kept and the token removed, so hasSession turns false while a later login can
     * reuse the saved host. The job and watch state is reset in the same single apply.
     */
    public final void clearSession() {
        prefs.edit()
                .remove(KEY_TOKEN)
                .putBoolean(KEY_JOB_ACTIVE, false)
                .putString(KEY_JOB_LABEL, "")
                .putBoolean(KEY_WATCH_WANTED, false)
                .remove(KEY_WATCH_SEEN)
                .remove(KEY_WATCH_OPEN)
                .apply();
    }
}
