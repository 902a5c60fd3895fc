/*
 * Immutable settings for a client connection: account, scope set, package name, client name and
 * default options. The given scopes become an unmodifiable set, and allScopes is built from a copy
 * of them.
 */
package common.service;

import android.accounts.Account;

import app.telemetry.ValueUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import options.ClientOptions;
import androidx.collection.ArraySet;

public final class ClientSettings {
    public Integer cachedCode;
    public final Account account;
    public final Set scopes;
    public final Set allScopes;
    public final String packageName;
    public final String clientName;
    public final ClientOptions signInOptions;

    public ClientSettings(Account account, ArraySet scopes, String packageName, String clientName) {
        ClientOptions signInOptions = ClientOptions.DEFAULT;
        this.account = account;
        // A null scope set becomes an empty set. Otherwise the set is wrapped as an unmodifiable
        // view, so later changes to the passed ArraySet still show through scopes.
        this.scopes = scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(scopes);
        Map optionsMap = Collections.emptyMap();
        this.packageName = packageName;
        this.clientName = clientName;
        this.signInOptions = signInOptions;

        // allScopes starts as a separate copy of scopes. The options map is always empty, so
        // nothing is added to it.
        HashSet allScopes = new HashSet(this.scopes);
        Iterator it = optionsMap.values().iterator();
        if (it.hasNext()) {
            ValueUtils.throwClassCast(it.next());
            throw null;
        }
        this.allScopes = Collections.unmodifiableSet(allScopes);
    }
}
