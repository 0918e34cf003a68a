package com.garvilor;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Each sync starts GarviLorService in delete-only mode: it deletes the old files by the saved
 * settings and reports to no receiver.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Intent service = new Intent(getContext(), GarviLorService.class);
		service.putExtra("delete", true);
		getContext().startService(service);
	}
}
