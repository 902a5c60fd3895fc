/*
 * attachInterface registers this object under the descriptor, so a caller in the same process gets
 * the stub itself back instead of a proxy, and asBinder returns it too.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The base of a binder stub (the AAR's own is not public). The stub answers
 * queryLocalInterface(descriptor) with itself and is its own binder.
 */
public abstract class StubBase extends Binder implements IInterface {

    protected StubBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
