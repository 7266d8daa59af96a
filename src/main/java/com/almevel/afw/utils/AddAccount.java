/*
 * Starts the system flow to add a Google account, optionally with the account name filled in ahead
 * of time, and logs whether the flow returned an account name. The result is only logged; the
 * caller gets nothing back.
 */
package com.almevel.afw.utils;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class AddAccount {
    private static final String TAG = "AddAccount";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Returns at once; the outcome arrives later in the callback.
     */
    public static void addAccount(final Activity activity, String accountName) {

        AccountManager accountManager = AccountManager.get(activity.getApplicationContext());
        Bundle options = new Bundle();
        // An empty or null name leaves the options bundle empty, so the flow asks for the account
        // with nothing prefilled.
        if (!TextUtils.isEmpty(accountName)) {
            options.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        }

        // The null auth token type and feature list are followed by the activity, which
        // AccountManager uses to start any screen the authenticator needs; the final null handler
        // makes the callback run on the main thread.
        accountManager.addAccount(
                GOOGLE_ACCOUNT_TYPE,
                null,
                null,
                options,
                activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                        boolean isAccountAdded = false;
                        String accountNameAdded = null;
                        try {
                            Bundle bundle = accountManagerFuture.getResult();
                            // A result bundle without an account name, or a thrown exception such
                            // as a cancelled flow, leaves isAccountAdded false and
                            // accountNameAdded null.
                            if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                                isAccountAdded = true;
                                accountNameAdded = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            }
                        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                            Log.e(TAG, "addAccount - failed", e);
                        }
                        Log.d(TAG, "addAccount - isAccountAdded: " + isAccountAdded + ", accountNameAdded: " + accountNameAdded);
                    }
                },
                null
        );
    }

}
