/*
 * Gives bindings value identity. equals and hashCode both use action and package together, through
 * gms Objects so that nulls compare without error, so two keys built from the same strings find
 * one entry in ConnectionSupervisor's map. toIntent and toString read the same two fields.
 */
package common.service;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.Objects;

/**
 * The key a supervised binding is kept under: the action that starts the service and the
 * package that serves it.
 */
public final class ConnectionKey {
    public final String action;
    public final String packageName;

    public ConnectionKey(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
    }

    /** The intent that binds the service; this key needs no context to build it. */
    public Intent toIntent(Context context) {
        return new Intent(action).setPackage(packageName);
    }

    @Override
    public boolean equals(Object object) {
        // Also false for null, since null is not an instance.
        if (!(object instanceof ConnectionKey)) {
            return false;
        }
        ConnectionKey other = (ConnectionKey) object;
        return Objects.equal(action, other.action) && Objects.equal(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(action, packageName);
    }

    @Override
    public String toString() {
        return action + " in " + packageName;
    }
}
