package com.garvilor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that hands what GarviLorService sends to the Receiver set on it, on the
 * handler's thread.
 */
public class MyResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public MyResultReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData) throws Exception;
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			try {
				mReceiver.onReceiveResult(resultCode, resultData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
