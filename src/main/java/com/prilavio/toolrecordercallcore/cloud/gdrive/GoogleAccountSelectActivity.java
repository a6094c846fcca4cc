package com.prilavio.toolrecordercallcore.cloud.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

import java.io.IOException;

/**
 * Stands in for Google sign-in (a plain stand-in, not a rebuild of it): the user picks a Google
 * account through Android's AccountManager (type com.google), and the Drive token for it is asked
 * from AccountManager too. The chosen account name is stored under GoogleDriveService.ACCOUNT_KEY,
 * where GoogleDriveService reads it. A failed token request shows the authentication error.
 */
public class GoogleAccountSelectActivity extends Activity {
    private static final int REQUEST_ACCOUNT = 1;

    /**
     * Back is blocked while the token is being asked for.
     */
    boolean allowBack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                    new String[] { GoogleDriveService.ACCOUNT_TYPE }, null, null, null, null);
            startActivityForResult(chooser, REQUEST_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACCOUNT) {
            return;
        }
        String accountName = (data != null) ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (resultCode != RESULT_OK || accountName == null) {
            finish();
            return;
        }
        allowBack = false;
        AccountManager.get(this).getAuthToken(new Account(accountName, GoogleDriveService.ACCOUNT_TYPE),
                GoogleDriveService.SCOPE, null, this, new TokenCallback(accountName), null);
    }

    @Override
    public void onBackPressed() {
        if (allowBack) {
            super.onBackPressed();
        }
    }

    /**
     * Runs on the main thread once AccountManager answers. A token stores the account and
     * finishes with RESULT_OK; a cancelled request just finishes.
     */
    class TokenCallback implements AccountManagerCallback<Bundle> {
        final String accountName;

        TokenCallback(String accountName) {
            this.accountName = accountName;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            String message;
            try {
                Bundle result = future.getResult();
                if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                    PreferenceManager.getDefaultSharedPreferences(GoogleAccountSelectActivity.this).edit()
                            .putString(GoogleDriveService.ACCOUNT_KEY, accountName)
                            .commit();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                message = accountName;
            } catch (OperationCanceledException e) {
                allowBack = true;
                finish();
                return;
            } catch (AuthenticatorException e) {
                message = e.getMessage();
            } catch (IOException e) {
                message = e.getMessage();
            }
            runOnUiThread(new ShowAuthErrorRunnable(GoogleAccountSelectActivity.this, message));
        }
    }
}
