/*
 * Supplies the app's Android account to Guice: get looks up accounts of type
 * "com.zenrarex.directreader" through the injected AccountManager and returns the first one, or
 * null when the device holds none.
 */
package com.zenrarex.directreader.provider;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.zenrarex.directreader.Log;

public class AccountProvider implements Provider<Account> {
	private static final String TAG = "AccountProvider";
	@Inject private AccountManager mAccountManager;
	
	@Inject
	public AccountProvider() {
		Log.v(TAG, "AccountProvider()");
	}
	
	@Override
	public Account get() {
		return get(mAccountManager);
	}
	
	public static Account get(AccountManager accountManager) {
		Log.v(TAG, "get(" + accountManager + ")");

		Account[] accounts = accountManager.getAccountsByType("com.zenrarex.directreader");
		return accounts.length == 0 ? null : accounts[0];
	}
}
