/*
 * Runs as an IntentService that handles one intent per service instance. It scans two folder
 * trees, "storage/mo" and "storage/toyboximg", under another package's internal and external data
 * directories, and picks files older than an age chosen in preferences. Depending on flags, it
 * either reports the count and size of those files or also deletes them and appends their paths to
 * a log. onHandleIntent builds a foreground notification, gets its flags bundle from the native
 * jnie call, takes a static wake lock and calls scanline. It then tears all of this down and
 * schedules its own process to be killed. Progress goes back through the ResultReceiver passed in
 * the intent, and settitle keeps the notification text current.
 */
package com.garvilor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class GarviLorService extends IntentService implements MyResultReceiver.Receiver {
	/**
	 * When false, Logd and every `if (LOG)` guarded call do nothing.
	 */
	static final boolean LOG = false;
	private static final String TAG = "GarviLorService";
	/**
	 * Static so it can be read across the process; set true in onCreate and false both after the
	 * scan and in onDestroy.
	 */
	public static boolean running = false;
	/**
	 * Shared by every instance: acquired only while null, then released and set back to null at
	 * the end of onHandleIntent and in onDestroy.
	 */
	private static PowerManager.WakeLock lockStatic = null;
	private Context context;
	private boolean error = false;
	private boolean start = false;
	private ResultReceiver receiver;
	private int all = 0;
	/**
	 * Incremented in onReceiveResult for each STATUS_FINISHED or STATUS_ERROR result; sent with
	 * "all" in every report bundle.
	 */
	private int done = 0;
	static final int STATUS_RUNNING = 1230;
	static final int STATUS_FINISHED = 2340;
	static final int STATUS_ERROR = 3450;
	/**
	 * Lets scanline run at most once per service instance.
	 */
	private boolean once = true;
	/**
	 * Bundle returned by jnie; read for the "scan" and "delete" flags and echoed under "Extras" in
	 * every result sent to the receiver.
	 */
	private Bundle Extras;
	private SharedPreferences pref;
	/**
	 * Holds a drawable resource id that is reused as the notification id for notify, cancel and
	 * startForeground.
	 */
	private int ONGOING_NOTIFICATION;
	private NotificationManager mNM;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	static {
		// Loads the native library when the class loads, before jnie can be called.
		System.loadLibrary("jnimain");
	}

	/**
	 * Parameter types used to look up the foreground methods by reflection in onCreate.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};

	/**
	 * Argument arrays reused on every reflective call, not reallocated.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	Notification notification;
	public GarviLorService() {
		super(TAG);
	}
	/**
	 * Running count of files found by listFilesForFolder, reset to 0 at the start of scanline and
	 * used as the total in progress text.
	 */
	long mototalfiles=0;
	@Override
	public void onCreate() {
	    super.onCreate();
	    Logd(TAG,"onCreate() ");
	    running=true;
	    ONGOING_NOTIFICATION = R.drawable.ic_launcher;
	    mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// getMethod finds only public methods with this exact signature; if either lookup
			// fails, both fields are nulled and setForeground is tried instead.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
		    mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
		    mStartForeground = mStopForeground = null;
		    try {
		        mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		    } catch (NoSuchMethodException ee) {
		        // neither foreground API is available
		    }
		}
	}
	/**
	 * Builds and posts the notification only while `notification` is null, so repeated calls do
	 * nothing; any exception is printed and swallowed.
	 */
	private void startforeground() {
		Logd(TAG,"startforeground() ");
		try {
				if(notification==null) {
					CharSequence text =getString(R.string.scanning);
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(text);
					notification=mBuilder.build();
					startForegroundCompat(ONGOING_NOTIFICATION, notification);
				}
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Builds a fresh notification on every call and posts it under the same id, which replaces the
	 * text of the one already shown.
	 */
	private void settitle(String statustext) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(statustext);
		notification=mBuilder.build();
		
		mNM.notify(ONGOING_NOTIFICATION, notification);
	}
	/**
	 * Uses startForeground when onCreate found it; otherwise marks the service foreground with
	 * setForeground(true) and posts the notification itself.
	 */
	void startForegroundCompat(int id, Notification notification) {
		
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	    mNM.notify(id, notification);
	}
	
	/**
	 * Catches only the two reflection exceptions; anything else thrown by invoke reaches the
	 * caller.
	 */
	void invokeMethod(Method method, Object[] args) {
	    try {
	        method.invoke(this, args);
	    } catch (InvocationTargetException e) {
	        // Should not happen.
	        Log.w("ApiDemos", "Unable to invoke method", e);
	    } catch (IllegalAccessException e) {
	        // Should not happen.
	        Log.w("ApiDemos", "Unable to invoke method", e);
	    }
	}
	@Override
	public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    Logd(TAG,"onStart() ");
	}
	/**
	 * Counts finished or failed results in `done`, whatever the action; for the "addpic" action it
	 * also reads "url" from the same Extras bundle.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
			throws Exception {
		String action = null;
		String url = null;
		Bundle Extras=null;
		if(resultData!=null)
			Extras=resultData.getBundle("Extras");
		if (Extras!=null) {
			action = Extras.getString("action");
		}
		if (resultCode == STATUS_FINISHED||resultCode == STATUS_ERROR) {
			done++;
		}
		if ("addpic".equals(action)) {
			url = resultData.getBundle("Extras").getString("url");
			
			switch (resultCode) {
				case STATUS_ERROR:
					if (LOG)Logd(TAG,"ERROR");
					break;
				case STATUS_FINISHED:
					break;
				default:
					break;
			}
		}
	}
	@Override
	public void onDestroy() {
		// Releases the foreground state, every notification and the wake lock even if
		// onHandleIntent did not reach its own cleanup.
		Logd(TAG,"onDestroy");
		running=false;
		stopForeground(true);
		mNM.cancelAll();
		if (lockStatic != null) {
			lockStatic.release();
			lockStatic = null;
		}
		super.onDestroy();
	}
	/**
	 * Walks the tree recursively and files each regular file under the absolute path of its
	 * immediate parent directory. Each subdirectory gets its own empty list before it is walked.
	 * root's path must already be a key, because get otherwise returns null and add throws.
	 * Example: mo/a/x.thumb lands in the list keyed ".../mo/a".
	 */
	public void listFilesForFolder(final File folder,HashMap<String,ArrayList<File>> hsoffileresult,File root) {
		// listFiles() returns null on an I/O error, which throws and aborts the whole scan. The
		// error reaches onHandleIntent's catch.
		for (final File fileEntry : folder.listFiles()) {
			if(fileEntry.isDirectory()) {
				// Updates the notification each time a subdirectory is entered, showing how many
				// files have been counted so far.
				settitle(getString(R.string.scanning)+mototalfiles);
				hsoffileresult.put(fileEntry.getAbsolutePath(), new ArrayList<File>());
				listFilesForFolder(fileEntry,hsoffileresult,fileEntry);
			} else {
				mototalfiles++;
				hsoffileresult.get(root.getAbsolutePath()).add(fileEntry);
			}
		}
	}
	/**
	 * Flat variant: every regular file in the tree goes into one list, with no grouping by
	 * directory.
	 */
	public void listFilesForFolder(final File folder,ArrayList<File> lofileresult) {
		for (final File fileEntry : folder.listFiles()) {
			if(fileEntry.isDirectory()) {
				settitle(getString(R.string.scanning)+mototalfiles	);
				listFilesForFolder(fileEntry,lofileresult);
			} else {
				mototalfiles++;
				lofileresult.add(fileEntry);
			}
		}
	}
	/**
	 * Collects candidates into lodelFiles. Toybox files older than the cutoff are added, along
	 * with grouped mo media files and, only when deleteThumb is set, their ".thumb" files.
	 * Ungrouped mo files are only logged. With scan set, a scan-only call reports and returns;
	 * with delete set, candidates are removed and logged.
	 */
	private void scanline(boolean scan,boolean delete) {
		try {
			if(LOG)
				Logd(TAG,"scanline");
			
			long c_time = System.currentTimeMillis();
			// Maps offsetday to an age cutoff: 1 is 14 days, 2 is 30, 3 is 60, 4 is 90, 5 is 180,
			// and any other value is 7 days. The L suffix keeps the product in long; for example
			// 180L*86,400,000 = 15,552,000,000 ms, which is beyond int range.
			int offsetday=pref.getInt("offsetday", 1);
			long offsettime=0;
			switch(offsetday) {
			case 1:
				offsettime=2L*1000*60*60*24*7;
				break;
			case 2:
				offsettime=30L*1000*60*60*24*1;
				break;
			case 3:
				offsettime=60L*1000*60*60*24*1;
				break;
			case 4:
				offsettime=90L*1000*60*60*24*1;
				break;
			case 5:
				offsettime=180L*1000*60*60*24*1;
				break;
			default:
				offsettime=1000L*60*60*24*7;
				break;
			}
			boolean delthumb=pref.getBoolean("deleteThumb", false);
			String LineED;
			String LineID;
			String LineEDmo;
			String LineIDmo;
			String LineEDtoyboximg;
			String LineIDtoyboximg;
			String LinePackageName="jp.naver.line.android";
			Environment.getExternalStorageDirectory();
			Environment.getDataDirectory();
			File gfd=this.getFilesDir();
			File gef=this.getExternalFilesDir(null);
			// Derives the other package's directories by swapping this package name in its own
			// paths. For example, .../Android/data/com.garvilor/files becomes
			// .../Android/data/<other>/files, and the trailing "/files" is then cut off below.
			LineED=gef.getAbsolutePath().replace(getPackageName(), LinePackageName);
			LineID=gfd.getAbsolutePath().replace(getPackageName(), LinePackageName);
			// substring(length-6) needs a path of at least 6 characters.
			if(LineED.substring(LineED.length()-6).equalsIgnoreCase("/files")) {
				LineED=LineED.substring(0, LineED.length()-6);
			}
			if(LineID.substring(LineID.length()-6).equalsIgnoreCase("/files")) {
				LineID=LineID.substring(0, LineID.length()-6);
			}
			Logd(TAG,"LineED="+LineED);
			Logd(TAG,"LineID="+LineID);
			LineEDmo=LineED+"/storage/mo";
			LineIDmo=LineID+"/storage/mo";
			
			LineEDtoyboximg=LineED+"/storage/toyboximg";
			LineIDtoyboximg=LineID+"/storage/toyboximg";
			
			Logd(TAG,"test 1");
			ArrayList<File> lotoyFiles=new ArrayList<File>();
			ArrayList<File> loemoFiles=new ArrayList<File>();
			ArrayList<File> lodelFiles=new ArrayList<File>();
			
			HashMap<String, ArrayList<File>> hsoftmoFiles=new HashMap<String, ArrayList<File>>();
			HashMap<String, ArrayList<File>> hsofmoFiles=new HashMap<String, ArrayList<File>>();
			// Both roots are pre-registered so the map variant of listFilesForFolder can add the
			// files that sit directly in them.
			hsofmoFiles.put(LineEDmo, new ArrayList<File>());
			hsofmoFiles.put(LineIDmo, new ArrayList<File>());
			
	        mototalfiles=0;
			if((new File(LineEDmo).exists())&&(new File(LineEDmo).isDirectory())){
				listFilesForFolder(new File(LineEDmo),hsofmoFiles,new File(LineEDmo));
			}
			if((new File(LineIDmo).exists())&&(new File(LineIDmo).isDirectory())){
				listFilesForFolder(new File(LineIDmo),hsofmoFiles,new File(LineIDmo));
			}
			
			if((new File(LineEDtoyboximg).exists())&&(new File(LineEDtoyboximg).isDirectory())){
				listFilesForFolder(new File(LineEDtoyboximg),lotoyFiles);
			}
			if((new File(LineIDtoyboximg).exists())&&(new File(LineIDtoyboximg).isDirectory())){
				listFilesForFolder(new File(LineIDtoyboximg),lotoyFiles);
			}
			
			Logd(TAG,"test 2 "+hsofmoFiles.size()+" "+lotoyFiles.size());
			// First progress report, sent once the total file count is known.
			if(scan&&(receiver!=null)){
				Bundle results= new Bundle();
				results.putBundle("Extras", Extras);
				results.putInt("all", all);
				results.putInt("done", done);
				results.putLong("totalfiles", mototalfiles);
				receiver.send(STATUS_RUNNING, results);
			}
			long toysize=0,mosize=0,deltoysize=0,delmosize=0;
			long deltoy=0,delmo=0;
			long moTotal=0;
			int ca=0;
			for (final File fn : lotoyFiles) {
				// Throttles notification updates to one every 100 files; ca keeps counting into
				// the mo loop, so the shown position runs up to the full total.
				if((ca%100)==0) {
					settitle(getString(R.string.scanning)+(ca+1)+"/"+mototalfiles);
				}
				ca++;
				toysize+=fn.length();
				// A file qualifies when lastModified plus the cutoff is before the time taken at
				// the start. Example: modified 20 days ago with a 14-day cutoff qualifies. A
				// lastModified of 0 (unknown time) is excluded.
				if(((fn.lastModified()+offsettime)<c_time)&&(fn.lastModified()>0)) {
					deltoysize+=fn.length();
					lodelFiles.add(fn);
					deltoy++;
				}
			}
			for (final String fnsetkey : hsofmoFiles.keySet()) {
				ArrayList<File> fnmofile=hsofmoFiles.get(fnsetkey);
				for (final File fn : fnmofile) {
					if((ca%100)==0) {
						settitle(getString(R.string.scanning)+(ca+1)+"/"+mototalfiles);
					}
					ca++;
					moTotal++;
					mosize+=fn.length();
					// Each ".thumb" file becomes a group key under its absolute path; it joins the
					// delete list only when deleteThumb is true and it passes the age test.
					if((fn.getName().endsWith(".thumb"))) {
						hsoftmoFiles.put(fn.getAbsolutePath(), new ArrayList<File>());
						if((delthumb)&&((fn.lastModified()+offsettime)<c_time)&&(fn.lastModified()>0)) {
							lodelFiles.add(fn);
							delmo++;
							delmosize+=fn.length();
						}
					}
				}
			}
			// A second pass is needed because every thumbnail key must exist before media files
			// are matched. The base name ends at the first dot, so "abc.jpg.tmp" in dir d looks
			// for "d/abc.thumb". Files with no match go to loemoFiles, which are only logged,
			// never deleted.
			for (final String fnsetkey : hsofmoFiles.keySet()) {
				ArrayList<File> fnmofile=hsofmoFiles.get(fnsetkey);
				for (final File fn : fnmofile) {
					if(!(fn.getName().endsWith(".thumb"))){
						int ind=fn.getName().indexOf(".");
						if(ind<0){
							ind=fn.getName().length();
						}
						String basename=fn.getName().substring(0,ind);
						// media files are grouped under the thumbnail of the same base name
						String thumbkey=fn.getParent()+"/"+basename+".thumb";
						if(hsoftmoFiles.containsKey(thumbkey)){
							hsoftmoFiles.get(thumbkey).add(fn);
						} else {
							loemoFiles.add(fn);
						}
					}
				}
			}
			Logd(TAG,"test 5");
			ca=0;
				
			// Applies the same age test to every media file grouped under a thumbnail, adding
			// qualifying ones to the delete list and to delmo and delmosize.
			for (Iterator<String> ikey = hsoftmoFiles.keySet().iterator(); ikey.hasNext();){
				String nkey = ikey.next();
				String ss="";
				ArrayList<File> lo=hsoftmoFiles.get(nkey);
				if((ca%100)==0) {
					settitle(getString(R.string.analyzing)+(ca+1));
				}
				ca++;
				for (File f : lo) {
					ss=ss+f.getName()+",";
					if(((f.lastModified()+offsettime)<c_time)&&(f.lastModified()>0)) {
						delmosize+=f.length();
						delmo++;
						lodelFiles.add(f);
					}
				}
			}
			Logd(TAG,"moTotal ="+moTotal+" and moTotalsize="+readableFileSize(mosize));
			Logd(TAG,"delmoFiles ="+delmo+" and delsize="+readableFileSize(delmosize));
			for (File f : loemoFiles) {
				Logd(TAG,"don't know file="+f+","+f.length());
			}
			Logd(TAG,"d"+offsetday+" toyFiles ="+lotoyFiles.size()+" and size="+readableFileSize(toysize));
			Logd(TAG,"deltoyFiles ="+deltoy+" and delsize="+readableFileSize(deltoysize));
			Date now=new Date(System.currentTimeMillis());
			SimpleDateFormat dft2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
			// For a scan-only call this sends STATUS_FINISHED with "start" and returns before
			// anything is deleted. When delete is also set, it sends an interim STATUS_RUNNING
			// report and continues.
			if((receiver!=null)&&scan) {
				Bundle results= new Bundle();
				results.putBundle("Extras", Extras);
				results.putInt("all", all);
				results.putInt("done", done);
				results.putString("delsize",readableFileSize(deltoysize+delmosize));
				results.putInt("dels", lodelFiles.size());
				results.putLong("totalfiles", mototalfiles);
				if(delete) {
					receiver.send(STATUS_RUNNING, results);
				} else {
					results.putBoolean("start", true);
					receiver.send(STATUS_FINISHED, results);
					start=true;
					return;
				}
			}
			if(delete) {
				// Stores the time of this deletion run under "last" before any file is removed;
				// commit writes synchronously.
				pref.edit().putLong("last", System.currentTimeMillis()).commit();
				int deleted=0;
				BufferedWriter deletelogfile=null;
				Date datetmp=new Date();
				Logd(TAG,"delete start");
				try {
					// The log lives in this app's external files dir, or in its internal dir if
					// that is null, and is opened in append mode so each run adds to it. Failure
					// to open it only disables logging.
					File gefd=this.getExternalFilesDir(null);
					if(gefd==null) 
						gefd=this.getFilesDir();
					if(gefd!=null) {
						File f_deletelog=new File(gefd,"delete.log");
						if(!f_deletelog.exists())
							f_deletelog.createNewFile();
						deletelogfile=new BufferedWriter(new FileWriter(f_deletelog, true));
						deletelogfile.write(getString(R.string.deleting)+" pref="+offsetday+" "+delthumb+" "+dft2.format(now)+"\r\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logd(TAG,"deleting");
				for (File del : lodelFiles) {
					if((deleted%100)==0) {
						settitle(getString(R.string.deleting)+(deleted+1)+"/"+lodelFiles.size());
					}
					deleted++;
					// Each file is logged with its modification date before deletion. Return
					// values of setWritable and delete are ignored, and a failure on one file is
					// printed and the loop goes on.
					try {
						if(deletelogfile!=null) {
							datetmp.setTime(del.lastModified());
							deletelogfile.write(del.getAbsolutePath()+" "+df2.format(datetmp)+"\r\n");
						}
						del.setWritable(true);
						del.delete();
					} catch (Exception e) {e.printStackTrace();}
				}
				Logd(TAG,"delete finish");
				if(deletelogfile!=null) {
					now.setTime((System.currentTimeMillis()));
					deletelogfile.write("delete finish "+dft2.format(now)+"\r\n");
					deletelogfile.close();
				}
				// The final report repeats the totals computed before deletion, so "dels" is the
				// number of candidates, not a count of files actually removed.
				if (receiver!=null) {
					settitle(getString(R.string.finish));
					Bundle results= new Bundle();
					results.putBundle("Extras", Extras);
					results.putInt("all", all);
					results.putInt("done", done);
					results.putString("delsize", readableFileSize(deltoysize+delmosize));
					results.putInt("dels", lodelFiles.size());
					results.putBoolean("start", true);
					results.putLong("totalfiles", mototalfiles);
					receiver.send(STATUS_FINISHED, results);
					start=true;
				}
			}
		} catch (Exception e) {throw new RuntimeException(e);}
	}
	/**
	 * Picks the unit as floor(log base 1024 of size). Example: 1,572,864 gives 2.05, so 2, and
	 * 1,572,864/1024² = 1.5, shown as "1.5 MB". Zero or negative sizes give "0".
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only a mounted state counts as writable.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
   /**
    * The order matters: the notification is shown before the long scan starts, and the flags are
    * read from the native bundle. The wake lock is taken before scanline, and after it the
    * notification, foreground state and lock are released before the service stops.
    */
   @SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
	   Logd(TAG, "onHandleIntent() ");
	   context = getApplicationContext();
	   pref = getSharedPreferences("setting", MODE_PRIVATE);
	   try {
		   Logd(TAG, "start->"+pref.getInt("offsetday", 1)+" "+pref.getBoolean("deleteThumb", false));
		   startforeground();

		   intent.setExtrasClassLoader(getClassLoader());
		   // The native call returns the bundle that supplies the scan and delete flags; a null
		   // result makes the next line throw into the catch below.
		   Extras=jnie(getApplicationContext(),intent);
		   Extras.setClassLoader(getClassLoader());
		   // May be null, in which case no progress or result is sent.
		   receiver = intent.getParcelableExtra("receiver");
		   if (lockStatic == null) {
				PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + "." + TAG);
				// Not reference counted, so the single release later drops it no matter how many
				// acquires happened.
				lockStatic.setReferenceCounted(false);
				lockStatic.acquire();
		   }
		   if (once) {
			   once = false;
			   boolean scan = Extras.getBoolean("scan",false);
			   boolean delete = Extras.getBoolean("delete",false);
			   start = false;
			   scanline(scan,delete);
		   }
		   Logd(TAG,"stopself");
		   running=false;
		   mNM.cancel(ONGOING_NOTIFICATION);
		   stopForeground(true);
		   if (lockStatic != null) {
				lockStatic.release();
				lockStatic = null;
		   }
		   stopSelf();
		   // The Handler binds to the looper of the thread running onHandleIntent and schedules
		   // the killing of this whole process 600 ms after stopSelf.
		   new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
		   }, 600);
		    
	   }catch ( Exception e) {
		   Logd(TAG, "Exception "+e.toString());
		   e.printStackTrace();
		   // When the caller asked for a scan and gave a receiver, the failure is reported as
		   // STATUS_FINISHED with "Error" set; otherwise the error flag is set and the service
		   // stops.
		   boolean scan = Extras.getBoolean("scan",false);
		   if (scan && receiver != null) {
				Bundle results = new Bundle();
				results.putBundle("Extras", Extras);
				results.putInt("all", all);
				results.putInt("done", done);
				results.putBoolean("Error", true);
				receiver.send(STATUS_FINISHED, results);
		   } else {
			   error=true;
			   stopSelf();
		   }
	   }
	}
	/**
	 * Implemented in the native library loaded by the static block.
	 */
	private native Bundle jnie(Context c, Intent i);
	
	/**
	 * Sends debug output only when LOG is true.
	 */
	private void Logd(String tag, String msg) {
		if (LOG) {
			Log.d(tag, msg);
		}
	}
	
}
