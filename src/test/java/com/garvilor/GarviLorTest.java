/*
 * Robolectric tests that drive the app as the platform would: the activity comes from the
 * package's launcher intent, and views are reached by position under mainRel. Each service started
 * by a click or a sync is run on the test thread by runStartedService before anything is asserted.
 * Test files go in folders that lineFolder derives from the app's own dirs, and their ages are set
 * through modification times. Settings are read and written in the same "setting" preferences the
 * app saves to. launch or launchAllowed must come before any view accessor, and a service must
 * have been started before runStartedService.
 */
package com.garvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each started the way Android starts it: the screen from the launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class GarviLorTest {

	/**
	 * Milliseconds per day; as a long it makes daysOld * DAY in file() a long product, since the
	 * 91-day file in ageComesFromTheSpinnerPosition needs 7,862,400,000 ms, beyond int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Package that installLine registers and that lineFolder puts in place of the app's package in
	 * paths.
	 */
	private static final String LINE = "jp.naver.line.android";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests read it to check saved settings and write offsetday and deleteThumb into it to steer a
	 * sync.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("setting", Application.MODE_PRIVATE);
	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private ViewGroup screen;

	@SuppressWarnings("unchecked")
	private void launch() throws Exception {
		// Resolves the launcher entry as the home screen does, so the test follows whichever
		// activity the manifest marks as launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(cls, launcher).setup();
		activity = controller.get();
		// Runs work posted during startup before the views are read.
		idle();
		// mainRel holds a ScrollView around the list of the screen's views.
		screen = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.mainRel)).getChildAt(0)).getChildAt(0);
	}

	private void launchAllowed() throws Exception {
		// Granting before launch means the activity finds both permissions held, unlike plain
		// launch(), where screenOpensFromLauncherAndAsksForStorage sees every button disabled.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
	}

	private TextView log() {
		return (TextView) screen.getChildAt(0);
	}

	private CheckBox deleteThumb() {
		return (CheckBox) screen.getChildAt(2);
	}

	/**
	 * Positions 0 to 4 stand for 7, 14, 30, 60 and 90 days, as ageComesFromTheSpinnerPosition
	 * checks.
	 */
	private Spinner age() {
		return (Spinner) ((ViewGroup) screen.getChildAt(3)).getChildAt(1);
	}

	/**
	 * Index 0 starts the scan, 1 deletes and 2 sets the schedule.
	 */
	private Button button(int i) {
		return (Button) ((ViewGroup) screen.getChildAt(4)).getChildAt(i);
	}

	private static void idle() {
		// Drains the main looper so posted work, such as results delivered back and the screen
		// updates they cause, is done before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that was started last, as Android would, and delivers its results. */
	private void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails the test if something other than GarviLorService was started.
		assertEquals(GarviLorService.class.getName(), intent.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so it has finished when this
		// line returns.
		Robolectric.buildIntentService(GarviLorService.class, intent).create().handleIntent().destroy();
		idle();
	}

	/** The folder that the service derives for LINE from one of the app's own files dirs. */
	private static File lineFolder(File own, String sub) {
		// replaceFirst strips only a trailing /files: for example ".../data/com.garvilor/files"
		// becomes ".../data/jp.naver.line.android", and sub "mo" then gives
		// ".../data/jp.naver.line.android/storage/mo".
		String path = own.getAbsolutePath().replace("com.garvilor", LINE).replaceFirst("/files$", "");
		return new File(path, "storage/" + sub);
	}

	private static File file(File dir, String name, int daysOld) throws Exception {
		// Creates the derived folder tree, which does not exist beforehand.
		dir.mkdirs();
		File f = new File(dir, name);
		// 100 bytes each, so two counted files show as "200 B" in the scan result.
		Files.write(f.toPath(), new byte[100]);
		// Backdates the file; daysOld 20 gives now minus 1,728,000,000 ms.
		f.setLastModified(System.currentTimeMillis() - daysOld * DAY);
		return f;
	}

	/** One run of the daily schedule: the app's sync adapter, as its sync service creates it. */
	private void sync() {
		SyncService syncService = Robolectric.buildService(SyncService.class).create().get();
		// The shown onPerformSync uses only its context, so null account and provider are enough.
		syncService.syncAdapter.onPerformSync(null, new Bundle(), SyncUtils.AUTHORITY, null, new SyncResult());
		// Runs the delete-mode intent that onPerformSync started.
		runStartedService();
	}

	private void installLine() {
		PackageInfo line = new PackageInfo();
		line.packageName = LINE;
		// After this the package manager reports the package installed; scanOfNothingTellsWhy gets
		// error2 before it and error1 after.
		shadowOf(app.getPackageManager()).installPackage(line);
	}

	/** Prints what a view shows, so the README's start command lets a person read the screen. */
	private static void print(View view) {
		// Buttons and check boxes are TextViews too, so their labels print along with their
		// enabled state.
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : "  [disabled]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void screenOpensFromLauncherAndAsksForStorage() throws Exception {
		launch();
		System.out.println(activity.getTitle());
		print(screen);
		assertTrue(((AppCompatActivity) activity).getSupportActionBar().isShowing());
		assertEquals("", log().getText().toString());
		assertEquals(app.getString(R.string.startlog), ((TextView) screen.getChildAt(1)).getText().toString());
		assertEquals(app.getString(R.string.deleteThumbcb), deleteThumb().getText().toString());
		assertEquals(5, age().getAdapter().getCount());
		assertEquals(app.getString(R.string.days5), age().getAdapter().getItem(4));
		assertEquals(app.getString(R.string.delete), button(1).getText().toString());
		assertFalse(button(1).isEnabled());
		assertFalse(button(2).isEnabled());
		// Without the storage permissions every button waits for the answer.
		assertFalse(button(0).isEnabled());
		// The request is for WRITE_EXTERNAL_STORAGE first.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// A denial under code 112 leaves the scan button disabled and shows a toast.
		activity.onRequestPermissionsResult(112, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(button(0).isEnabled());
		assertNotNull(ShadowToast.getLatestToast());
		ShadowToast.reset();
		// Empty arrays, as delivered when a request is interrupted, still produce a toast.
		activity.onRequestPermissionsResult(111, new String[0], new int[0]);
		assertNotNull(ShadowToast.getLatestToast());
		// A grant under code 111 enables the scan button.
		activity.onRequestPermissionsResult(111, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(button(0).isEnabled());
	}

	@Test
	public void settingsAreSavedAndComeBackOnResume() throws Exception {
		launch();
		age().setSelection(3);
		deleteThumb().setChecked(true);
		// Lets the posted selection callback run so the choice reaches the preferences.
		idle();
		assertEquals(3, pref.getInt("offsetday", -1));
		assertTrue(pref.getBoolean("deleteThumb", false));

		controller.pause();
		// Changed while paused, so the checks below show the activity reloads the settings on
		// resume.
		pref.edit().putInt("offsetday", 0).putBoolean("deleteThumb", false).commit();
		controller.resume();
		assertEquals(0, age().getSelectedItemPosition());
		assertFalse(deleteThumb().isChecked());
	}

	@Test
	public void shareItemOffersTheText() throws Exception {
		ComponentName sharer = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// One activity that accepts text/plain sends, so the share provider lists exactly one
		// choice.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
		launch();

		// The menu that AppCompat hands to onCreateOptionsMenu for the action bar.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem share = menu.findItem(R.id.menu_item_share);
		// onPrepareSubMenu fills this submenu with the matching activities; clicking the first
		// starts the send.
		RoboSubMenu choices = new RoboSubMenu(app);
		((ShareActionProvider) MenuItemCompat.getActionProvider(share)).onPrepareSubMenu(choices);
		((RoboMenuItem) choices.getItem(0)).click();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(sharer, sent.getComponent());
		assertEquals("text/plain", sent.getType());
		assertEquals(app.getString(R.string.sharesubject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.sharebody), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void scanCountsTheOldFilesAndKeepsThem() throws Exception {
		File mo = lineFolder(app.getExternalFilesDir(null), "mo");
		File toy = lineFolder(app.getFilesDir(), "toyboximg");
		// Old files are 20 days old and new ones 1; the sticker sits in the internal folder, the
		// pairs in the external one.
		File old = file(mo, "old.jpg", 20);
		file(mo, "old.thumb", 20);
		file(mo, "new.jpg", 1);
		file(mo, "new.thumb", 1);
		File sticker = file(toy, "sticker.png", 20);
		launchAllowed();

		button(0).performClick();
		runStartedService();
		// All five files are found.
		assertTrue(log().getText().toString().contains(app.getString(R.string.scan3, 5L)));
		// With thumbnails off, only old.jpg and sticker.png count: 2 files of 100 bytes each.
		assertTrue(log().getText().toString().contains(app.getString(R.string.scan2, 2, "200 B")));
		assertTrue(button(1).isEnabled());
		assertTrue(old.exists() && sticker.exists());
	}

	@Test
	public void deleteRemovesTheOldFilesAfterYes() throws Exception {
		File mo = lineFolder(app.getExternalFilesDir(null), "mo");
		File old = file(mo, "old.jpg", 20);
		File oldThumb = file(mo, "old.thumb", 20);
		File fresh = file(mo, "new.jpg", 1);
		file(mo, "new.thumb", 1);
		launchAllowed();
		button(0).performClick();
		runStartedService();

		button(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is labelled "no", so clicking it must start nothing.
		assertEquals(app.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		button(1).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button carries "yes" and starts the delete run.
		assertEquals(app.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		runStartedService();

		assertFalse(old.exists());
		// old.thumb stays because thumbnail deletion is off; the new file is younger than the age.
		assertTrue(oldThumb.exists() && fresh.exists());
		// The service writes each deleted path to delete.log in the external files dir.
		String deleted = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "delete.log").toPath()));
		assertTrue(deleted.contains(old.getAbsolutePath()));
		assertFalse(deleted.contains(fresh.getAbsolutePath()));
		assertTrue(log().getText().toString().startsWith(app.getString(R.string.finish)));
		assertTrue(button(0).isEnabled());
	}

	@Test
	public void scanOfNothingTellsWhy() throws Exception {
		launchAllowed();
		button(0).performClick();
		runStartedService();
		// Without the package installed the scan ends in error2 and neither delete nor schedule is
		// offered.
		assertTrue(log().getText().toString().startsWith(app.getString(R.string.error2)));
		assertFalse(button(1).isEnabled() || button(2).isEnabled());

		installLine();
		button(0).performClick();
		runStartedService();
		// Installed but with no files, the scan gives error1, yet the schedule can still be set.
		assertTrue(log().getText().toString().startsWith(app.getString(R.string.error1)));
		assertTrue(button(2).isEnabled());

		// With no external storage the scan fails, and the screen still gets an answer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		button(0).performClick();
		runStartedService();
		assertTrue(log().getText().toString().startsWith(app.getString(R.string.error1)));
		assertTrue(button(0).isEnabled());
		assertFalse(button(2).isEnabled());
	}

	@Test
	public void scheduleDeletesTheOldFilesOnEachSync() throws Exception {
		installLine();
		File toy = lineFolder(app.getExternalFilesDir(null), "toyboximg");
		File old = file(toy, "old.png", 20);
		File fresh = file(toy, "new.png", 1);
		launchAllowed();
		button(0).performClick();
		runStartedService();

		button(2).performClick();
		assertEquals(app.getString(R.string.scheduleok), ShadowToast.getTextOfLatestToast());
		// The account that SyncUtils.CreateSyncAccount added on the schedule click.
		Account account = AccountManager.get(app).getAccountsByType(SyncUtils.ACCOUNT_TYPE)[0];
		assertTrue(ContentResolver.getSyncAutomatically(account, SyncUtils.AUTHORITY));
		// 86,400 seconds, matching SYNC_FREQUENCY.
		assertEquals(24 * 60 * 60, ContentResolver.getPeriodicSyncs(account, SyncUtils.AUTHORITY).get(0).period);
		assertTrue(old.exists());

		// One sync runs the service in delete mode with the saved settings.
		sync();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void ageComesFromTheSpinnerPosition() throws Exception {
		int[] days = { 7, 14, 30, 60, 90 };
		File toy = lineFolder(app.getFilesDir(), "toyboximg");
		for (int position = 0; position < days.length; position++) {
			// Each age is bracketed: at position 2, a 31-day file goes and a 29-day file stays;
			// file() rewrites both names and resets their ages each round.
			File older = file(toy, "older.png", days[position] + 1);
			File younger = file(toy, "younger.png", days[position] - 1);
			pref.edit().putInt("offsetday", position).commit();
			sync();
			assertFalse("position " + position, older.exists());
			assertTrue("position " + position, younger.exists());
		}
	}

	@Test
	public void mediaCountsOnlyBesideItsThumbAndThumbsOnlyWhenChosen() throws Exception {
		File mo = lineFolder(app.getExternalFilesDir(null), "mo");
		File media = file(mo, "a.x.mp4", 20);
		File thumb = file(mo, "a.thumb", 20);
		File alone = file(mo, "b.jpg", 20);
		pref.edit().putInt("offsetday", 0).commit();
		// a.x.mp4 goes because a.thumb sits beside it, while b.jpg, which has no thumb, stays.
		sync();
		assertFalse(media.exists());
		assertTrue(thumb.exists() && alone.exists());

		// With thumbnails chosen, the next sync also removes a.thumb; b.jpg still stays.
		pref.edit().putBoolean("deleteThumb", true).commit();
		sync();
		assertFalse(thumb.exists());
		assertTrue(alone.exists());
	}
}
