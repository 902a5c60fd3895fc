/*
 * Abstract base for binder stubs of the IGmsCallbacks interface, passing that interface's
 * descriptor to StubBase. DEFAULT_FLAGS is a constant 0.
 */
package common.service;

import com.google.android.gms.common.internal.IGmsCallbacks;

import ipc.StubBase;

public abstract class GmsBaseClient extends StubBase implements IGmsCallbacks {
    public static final int DEFAULT_FLAGS;

    protected GmsBaseClient() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
