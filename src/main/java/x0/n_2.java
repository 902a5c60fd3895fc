package x0;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;

/**
 * Holder: the values a TaskApiCall is built from, set as fields (TaskApiCall.Builder keeps its
 * own private): a the features, b autoResolveMissingFeatures, c the method key, d the call.
 * a() builds the call through TaskApiCall.builder().
 */
public final class n_2 {
    public Feature[] a;
    public boolean b;
    public int c;
    public RemoteCall d;

    public TaskApiCall a() {
        return TaskApiCall.builder().setFeatures(a).setAutoResolveMissingFeatures(b).setMethodKey(c).run(d).build();
    }
}
