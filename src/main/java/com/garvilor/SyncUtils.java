package com.garvilor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Sets up the daily run: the app's own account and a periodic sync of its authority, which
 * SyncAdapter turns into a delete run of GarviLorService.
 */
public class SyncUtils {

	public static final String ACCOUNT_NAME = "GarviLor";
	public static final String ACCOUNT_TYPE = "com.garvilor";
	public static final String AUTHORITY = "com.garvilor.provider";
	private static final long SYNC_FREQUENCY = 60 * 60 * 24; // seconds

	public static void CreateSyncAccount(Context context) {
		Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		accountManager.addAccountExplicitly(account, null, null);
		ContentResolver.setIsSyncable(account, AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
		ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), SYNC_FREQUENCY);
	}
}
