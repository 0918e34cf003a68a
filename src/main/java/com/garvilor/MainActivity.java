/*
 * Builds a screen of scan, delete and schedule buttons, a delete-thumbnails checkbox, a day-offset
 * spinner and a log, and starts GarviLorService for scan or delete runs. Each run's Intent carries
 * a MyResultReceiver pointing back to this activity, so the service's progress and results arrive
 * in onReceiveResult, which writes to the log and decides which buttons to re-enable. While the
 * static GarviLorService.running flag is set, clicks are ignored and the buttons stay disabled.
 * The two options persist in the "setting" preferences and are re-read on each resume. On API 23
 * and up, the buttons stay locked until storage permissions are granted.
 */
package com.garvilor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity that starts GarviLorService for scan and delete runs and updates its buttons and log
 * from the service's results.
 */
public class MainActivity extends AppCompatActivity implements MyResultReceiver.Receiver {

	private static final String TAG = "MainActivity";
	boolean start = true;

	private Button scan;
	private TextView delete;
	private Button schedule;
	private TextView logtv;
	private static final int REQUEST_READ_STORAGE = 111;
	private static final int REQUEST_WRITE_STORAGE = 112;

	/**
	 * Holds this activity so anonymous listeners can use it as the Context and as the result
	 * target.
	 */
	private MainActivity context;

	private SharedPreferences pref;

	private CheckBox deleteThumbcb;
	private Spinner offsetday;

	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;

			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setIcon(R.drawable.ic_launcher);

			pref = getSharedPreferences("setting", MODE_PRIVATE);
			// Runs before findViewById below, so the view with id mainRel must exist by the time
			// it returns; if it is null, addView throws and the catch ends setup.
			jnimain(context, R.layout.activity_main);

			RelativeLayout main = findViewById(R.id.mainRel);

			ScrollView sv = new ScrollView(context);
			RelativeLayout.LayoutParams sLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(sLP);
			main.addView(sv);

			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);

			FrameLayout.LayoutParams rLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(rLP);
			sv.addView(ll);

			LinearLayout.LayoutParams oLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lLP.gravity = Gravity.CENTER;
			LinearLayout.LayoutParams bLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bLP.gravity = Gravity.CENTER;
			bLP.weight = 1;

			LinearLayout llb = new LinearLayout(context);
			llb.setOrientation(LinearLayout.HORIZONTAL);
			llb.setLayoutParams(lLP);

			scan = new Button(context);
			scan.setLayoutParams(bLP);
			scan.setText(R.string.scan);

			delete = new Button(context);
			delete.setLayoutParams(bLP);
			delete.setText(R.string.delete);

			schedule = new Button(context);
			schedule.setLayoutParams(bLP);
			schedule.setText(R.string.schedule);

			// Delete and schedule start disabled and are only enabled by a finished scan result in
			// onReceiveResult.
			delete.setEnabled(false);
			schedule.setEnabled(false);

			llb.addView(scan);
			llb.addView(delete);
			llb.addView(schedule);

			offsetday = new Spinner(context);
			offsetday.setLayoutParams(oLP);
			offsetday.setPromptId(R.string.offsetdays);
			String[] days = new String[]{getString(R.string.days1), getString(R.string.days2), getString(R.string.days3), getString(R.string.days4),
					getString(R.string.days5)};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, days);
			offsetday.setAdapter(adapter);
			offsetday.setSelected(true);
			// The stored index is a position in the five-entry days array (0 to 4); with nothing
			// saved it defaults to 1, the second entry.
			offsetday.setSelection(pref.getInt("offsetday", 1));

			offsetday.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Logd(TAG, "onItemSelected");
					// Saves the position, not the label, so the same key can be passed back to
					// setSelection.
					pref.edit().putInt("offsetday", position).apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			LinearLayout oll = new LinearLayout(context);
			oll.setLayoutParams(oLP);

			TextView otv = new TextView(context);
			otv.setText(R.string.offsetdays);
			otv.setTextColor(Color.BLACK);

			oll.addView(otv);
			oll.addView(offsetday);

			deleteThumbcb = new CheckBox(context);
			deleteThumbcb.setText(R.string.deleteThumbcb);
			deleteThumbcb.setChecked(pref.getBoolean("deleteThumb", false));

			deleteThumbcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logd(TAG, "onCheckedChanged");
					pref.edit().putBoolean("deleteThumb", isChecked).apply();
				}
			});

			TextView welcometv = new TextView(context);
			final ViewGroup.LayoutParams logP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			welcometv.setLayoutParams(logP);

			welcometv.setText(R.string.startlog);
			welcometv.setTextColor(Color.BLACK);

			logtv = new TextView(context);
			logtv.setLayoutParams(logP);

			logtv.setText("");
			logtv.setTextColor(Color.BLACK);

			// logtv is added first, so the log sits at the top of the column, above the controls.
			ll.addView(logtv);
			ll.addView(welcometv);
			ll.addView(deleteThumbcb);
			ll.addView(oll);
			ll.addView(llb);

			ll.setBackgroundColor(Color.WHITE);

			scan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// All three buttons are disabled before the service starts and are re-enabled
					// by the service's finished result.
					if (!myServiceRunning()) {

						add2log(getString(R.string.scanning));
						scan.setEnabled(false);
						delete.setEnabled(false);
						schedule.setEnabled(false);
						Intent service = new Intent(context, GarviLorService.class);

						service.putExtra("scan", true);
						service.putExtra("action", "scan");
						// A Handler built here binds to the main thread's looper, so the service's
						// results reach onReceiveResult on the UI thread, where it can touch the
						// views.
						MyResultReceiver mReceiver = new MyResultReceiver(new Handler());
						mReceiver.setReceiver(context);
						service.putExtra("receiver", mReceiver);
						context.startService(service);
					}
				}
			});

			final DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!myServiceRunning()) {

						scan.setEnabled(false);
						delete.setEnabled(false);
						schedule.setEnabled(false);
						Intent service = new Intent(context, GarviLorService.class);
						// A delete run also sets the scan flag, alongside delete, and uses action
						// "del", which routes its results to the second switch in onReceiveResult.
						service.putExtra("scan", true);
						service.putExtra("delete", true);
						service.putExtra("action", "del");
						MyResultReceiver mReceiver = new MyResultReceiver(new Handler());
						mReceiver.setReceiver(context);
						service.putExtra("receiver", mReceiver);
						context.startService(service);
						add2log(getString(R.string.deleting));
					}
				}
			};
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!myServiceRunning()) {
						// The confirming listener is attached to the negative button (labelled
						// with the yes string); the positive button, labelled no, only logs the
						// cancel.
						AlertDialog deletedialog = new AlertDialog.Builder(context).setTitle(R.string.delete1).setMessage(R.string.delete2)
								.setNegativeButton(R.string.yes, oklistener)
								.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Logd(TAG, "delete cancel");
									}
								}).create();
						deletedialog.show();
					}
				}
			});
			schedule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled before the call, so a repeat tap cannot call CreateSyncAccount
					// again; only a later scan or delete result turns it back on.
					schedule.setEnabled(false);
					SyncUtils.CreateSyncAccount(context);
					Toast.makeText(context, R.string.scheduleok, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the static flag on GarviLorService rather than asking the system, so it only reflects
	 * that flag.
	 */
	private boolean myServiceRunning() {

		return GarviLorService.running;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {

		if (myServiceRunning()) {
			scan.setEnabled(false);
			delete.setEnabled(false);
			schedule.setEnabled(false);
		}
		// Setting the stored values back into the widgets may fire their listeners, which write
		// the same values again.
		deleteThumbcb.setChecked(pref.getBoolean("deleteThumb", false));
		offsetday.setSelection(pref.getInt("offsetday", 1));
		super.onResume();
		// Runtime permission checks apply only from API 23 (M); older versions skip them and leave
		// the buttons as they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasWritePermission = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasWritePermission) {
				scan.setEnabled(false);
				delete.setEnabled(false);
				schedule.setEnabled(false);
				// Each missing permission locks the buttons. Read is asked for only once write is
				// held, since a second request while a dialog is up is cancelled with no results.
				ActivityCompat.requestPermissions(context, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
			}

			boolean hasReadPermission = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasReadPermission && hasWritePermission) {
				scan.setEnabled(false);
				delete.setEnabled(false);
				schedule.setEnabled(false);
				ActivityCompat.requestPermissions(context, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_STORAGE);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both request codes share one outcome, since each request asks for a single permission
		// and only grantResults[0] is checked. An empty array, as when a request is cancelled,
		// shows the toast.
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE:
		case REQUEST_READ_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Only scan is re-enabled; delete and schedule wait for a scan result.
				scan.setEnabled(true);
			} else {
				Toast
						.makeText(
								context,
								"The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",
								Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.menu_item_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		String shareBody = getString(R.string.sharebody);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		mShareActionProvider.setShareIntent(sharingIntent);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	private void Logd(String tag, String message) {
	}

	/**
	 * Jni Native
	 */

	static {
		// Runs once when the class loads, before onCreate can call the native jnimain.
		System.loadLibrary("jnimain");
	}

	private native void jnimain(Activity activity, int layoutId);

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) throws Exception {

		Bundle Extras = null;
		if (resultData != null) {
			resultData.setClassLoader(getClassLoader());
			Extras = resultData.getBundle("Extras");
		}

		String action = null;
		if (Extras != null) {
			Extras.setClassLoader(getClassLoader());
			action = Extras.getString("action");
		}
		if ("scan".equals(action)) {
			switch (resultCode) {

			case GarviLorService.STATUS_RUNNING:

				// The default of -1 and the > 0 test mean a running update without a file count
				// adds nothing to the log.
				final long total = resultData.getLong("totalfiles", -1);
				if (total > 0) {
					add2log(getString(R.string.scan3, total));
					add2log(getString(R.string.scan4));
				}

				break;
			case GarviLorService.STATUS_FINISHED:

				long totalfiles = resultData.getLong("totalfiles", -1);
				String delsize = resultData.getString("delsize");
				// A missing size becomes "0" so the "0".equals tests below treat it as nothing
				// found.
				if (delsize == null) delsize = "0";
				int dels = resultData.getInt("dels", 0);

				add2log(getString(R.string.scan2, dels, delsize));
				scan.setEnabled(true);
				// Delete is enabled only if the scan found at least one item; with dels of 0 it
				// stays disabled.
				if (dels > 0) delete.setEnabled(true);

				boolean noline = false;
				final PackageManager m = getPackageManager();
				// The lookup only checks whether the fixed package is installed; a
				// NameNotFoundException sets noline.
				try {
					final String LinePackageName = "jp.naver.line.android";
					m.getPackageInfo(LinePackageName, 0);
				} catch (final PackageManager.NameNotFoundException e) {
					Logd(TAG, "Error Package name not found ");
					noline = true;
				}

				// Schedule needs all three conditions: no "Error" flag, "start" true (true when
				// absent) and the package installed.
				if (!resultData.getBoolean("Error", false) && resultData.getBoolean("start", true) && !noline) {
					schedule.setEnabled(true);
				}
				// Example: if the package is installed and the result has dels 0, no delsize and
				// no totalfiles, then delsize becomes "0" and totalfiles -1, so error1 is logged.
				// If the package is missing, error2 is logged whatever totalfiles is.
				if (noline && "0".equals(delsize) && dels == 0) {
					add2log(getString(R.string.error2));
				} else if (!noline && "0".equals(delsize) && dels == 0 && totalfiles < 1) {
					add2log(getString(R.string.error1));
				}

				break;
			case GarviLorService.STATUS_ERROR:
				Logd(TAG, "scan ERROR");

				break;

			default:
				break;
			}
		}

		if ("del".equals(action)) {
			switch (resultCode) {

			case GarviLorService.STATUS_FINISHED:
				add2log(getString(R.string.finish));

				// Delete is not re-enabled after a delete run; it stays off until a new scan finds
				// items.
				scan.setEnabled(true);
				schedule.setEnabled(true);

				break;

			case GarviLorService.STATUS_ERROR:
				Logd(TAG, "scan ERROR");

				break;

			default:
				break;
			}
		}

	}

	private void add2log(String s) {
		// Puts the new text before the existing log, so the newest entry is on top. For example,
		// "A" followed by add2log("B") shows "B\nA".
		logtv.setText(s + "\n" + logtv.getText());
	}

}
