package common.service;

import android.accounts.Account;

import sets.CompactSet;

/**
 * A mutable holder whose fields start null and are set directly by whoever builds the request.
 */
public final class AccountRequest {
    public Account account;
    public CompactSet scopes;
    public String sessionId;
    public String clientId;
}
