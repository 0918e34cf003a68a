package com.garvilor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the sync framework the app's SyncAdapter.
 */
public class SyncService extends Service {

	SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
