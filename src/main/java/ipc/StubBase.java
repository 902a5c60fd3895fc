package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Holder: the base of a binder stub (the AAR's own is not public). The stub answers
 * queryLocalInterface(descriptor) with itself and is its own binder.
 */
public abstract class StubBase extends Binder implements IInterface {

    /** kind: the first commit passes 0; nothing reads it. */
    protected StubBase(String descriptor, int kind) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
