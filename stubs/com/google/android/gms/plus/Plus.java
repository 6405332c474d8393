// Stand-in for Google+ Plus.AccountApi: the signed-in player's account name, which is the first
// Google account on the device; with no such account, or when not signed in, it throws.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus
{
    public static final AccountApi AccountApi = new AccountApi();

    private Plus()
    {
    }

    public static final class AccountApi
    {
        private AccountApi()
        {
        }

        public String getAccountName(GoogleApiClient client)
        {
            if (!client.isConnected())
            {
                throw new IllegalStateException("not signed in");
            }
            Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            if (accounts.length == 0)
            {
                throw new IllegalStateException("no account");
            }
            return accounts[0].name;
        }
    }
}
