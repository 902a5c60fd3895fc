/*
 * Mutable holder for an account, a scope set, a session id and a client id, with no logic of its
 * own.
 */
package common.service;

import android.accounts.Account;

import androidx.collection.ArraySet;

public final class AccountRequest {
    public Account account;
    public ArraySet scopes;
    public String sessionId;
    public String clientId;
}
