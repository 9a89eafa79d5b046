/*
 * Sets up process-wide state when the app process starts, and offers static helpers the rest of
 * the app calls. onCreate publishes the application context, builds the storage directories from
 * Settings paths, opens the log file, and records the display metrics and the current network. It
 * also loads the sounds, watches the system contacts and wraps the default crash handler so that
 * crashes are queued in preferences before the process dies. The XMPP helpers all start or bind
 * XMPPService with one intent that differs only in a flag extra (connect, disconnect, no_action).
 * The alarm helpers share setRepeatingAlarm, so each receiver has at most one pending repeating
 * alarm.
 */
package com.galrerel.geeveeapp;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.model.Crash;
import com.galrerel.geeveeapp.db.schema.TrackingInfoTable;
import com.galrerel.geeveeapp.observers.AddressBookContentObserver;
import com.galrerel.geeveeapp.receivers.BirthdayMessageReceiver;
import com.galrerel.geeveeapp.receivers.LocationAlarmReceiver;
import com.galrerel.geeveeapp.receivers.TrackingInfoReceiver;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.LogWriter;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.ObjectSerializer;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class GalreRelApplication extends Application {

	private static final String LOG_TAG = GalreRelApplication.class.getSimpleName();

	/**
	 * The app's contacts account (raw contacts of AsyncModifyAddressBookContacts), synced by
	 * ContactSyncAdapter on the contacts authority.
	 */
	public static final String ACCOUNT_TYPE = "com.galrerel";
	public static final String ACCOUNT_NAME = "GalreRel";

	/**
	 * Own profile image, as picked, and its two circular variants (PNG, see
	 * ImageHelper.processProfileImage), all in PRIVATE_FILES_DIR.
	 */
	public static final String PROFILE_IMAGE_NAME = "profile.jpg";
	public static final String PROFILE_IMAGE_NAME_200 = "profile_200.png";
	public static final String PROFILE_IMAGE_NAME_90 = "profile_90.png";

	/**
	 * Local names of a contact's variants: user id + suffix.
	 */
	public static final String SUFFIX_IMAGE_NAME_200 = "_200.png";
	public static final String SUFFIX_IMAGE_NAME_90 = "_90.png";

	/**
	 * Appended to the base URL of a user's picture (the "small" URL without "_90x90.jpg"). The
	 * original's suffix must not occur in the 200 one: AsyncProfileImageDownloader tells them
	 * apart with contains().
	 */
	public static final String SUFFIX_USER_PROFILE_IMAGE_NAME_200 = "_200x200.jpg";
	public static final String SUFFIX_USER_PROFILE_IMAGE_NAME_ORIGINAL = "_original.jpg";

	/**
	 * Set at the start of onCreate and read by static code that has no Context of its own, such as
	 * setAppInBackground (which skips the disconnect while this is still null) and the request
	 * classes' queue and user agent.
	 */
	public static Context appContext;

	/**
	 * Directories, each ending with "/", set and created in onCreate. Media sent and received in
	 * chats, thumbnails and exported vCards live in the app's folder on external storage (private
	 * chats and thumbnails hidden from the gallery), temporary files in the cache.
	 */
	public static String PRIVATE_FILES_DIR;
	public static String FILES_TRANSFER_DIR;
	public static String FILES_TRANSFER_PRIVATE_DIR;
	public static String FILES_THUMBNAILS_TRANSFER_DIR;
	public static String FILES_TEMP_DIR;
	public static String EXPORT_VCARD_DIR;

	/**
	 * onCreate fills this one object once from the default display; every reader shares it, so a
	 * caller that changes its fields changes them for all.
	 */
	public static DisplayMetrics outMetrics = new DisplayMetrics();

	public static boolean hasSetAlarms = false;

	/**
	 * True until an activity starts: a process started by a receiver or a service has no screen.
	 */
	private static volatile boolean appInBackground = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// First: Settings and most other classes read it when they are first loaded.
		appContext = getApplicationContext();

		// Needs appContext already set, because the external and cache roots come from Settings.
		initDirectories();

		// A log file that cannot be created is only reported, and startup goes on.
		try {
			LogWriter.createFileOnDevice();
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Log file: " + e.toString());
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);

		// As GalrerelBroadCastReceiver.initNetworkStatus does: the network state is known before
		// any connectivity broadcast arrives.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is up; that null is stored as is, and
		// queueCrash then writes null for the active status and type.
		ConnectionDeviceUtils.getInstance().setNetworkInfo(connMgr.getActiveNetworkInfo());

		// Sounds.play needs the sounds loaded, and XMPPService's message workers call it with no
		// screen shown.
		Sounds.getInstanceFor(this);

		// Watches the whole contacts tree, since notifyForDescendants is true, and is not
		// unregistered here, so it lasts as long as the process. The Handler is created on the
		// main thread in onCreate, so onChange runs on the main looper.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				new AddressBookContentObserver(new Handler()));

		// A crash on any thread is queued for AsyncPendingExceptionData, which sends it on the next
		// connection; the handler replaced then ends the process as before.
		final Thread.UncaughtExceptionHandler replaced = Thread.getDefaultUncaughtExceptionHandler();
		// The wrapper records the crash first and only then hands over, so the report is stored
		// before the previous handler ends the process; with no previous handler, nothing after
		// queueCrash ends it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				queueCrash(ex);
				if (replaced != null) {
					replaced.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * Adds the crash, as Crash.parseToJsonString, to the ObjectSerializer'd list of
	 * PREF_KEY_EXCEPTION_PENDING_TO_SEND.
	 */
	@SuppressWarnings("unchecked")
	private void queueCrash(Throwable ex) {
		// Any exception while building or storing the report is caught and logged, so the wrapper
		// always goes on to call the replaced handler.
		try {
			Crash crash = new Crash();
			crash.getData().setMessage(ex.toString());
			crash.getData().setTrace(Log.getStackTraceString(ex));
			// Only the direct cause is kept here; the trace from Log.getStackTraceString already
			// includes the "Caused by" chain.
			crash.getData().setCause(ex.getCause() == null ? null : ex.getCause().toString());
			crash.getDevice().setBrand(Build.BRAND);
			crash.getDevice().setDevice(Build.DEVICE);
			crash.getDevice().setModel(Build.MODEL);
			crash.getDevice().setId(Build.ID);
			crash.getDevice().setProduct(Build.PRODUCT);
			crash.getFirmware().setSdk(String.valueOf(Build.VERSION.SDK_INT));
			crash.getFirmware().setRelease(Build.VERSION.RELEASE);
			crash.getFirmware().setIncremental(Build.VERSION.INCREMENTAL);
			// The network cached in onCreate or by a later connectivity update, not a fresh query;
			// null when none was active.
			NetworkInfo network = ConnectionDeviceUtils.getInstance().getNetworkInfo();
			TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			crash.getNetwork().setProvider(phone.getNetworkOperatorName());
			crash.getNetwork().setCountry(phone.getNetworkCountryIso());
			crash.getNetwork().setType(String.valueOf(ConnectionDeviceUtils.getInstance().getNetworkType()));
			crash.getNetwork().setActive_status(network == null ? null : network.getDetailedState().toString());
			crash.getNetwork().setActive_type(network == null ? null : network.getTypeName());
			// A failure to read this package's own info falls into the outer catch and drops the
			// whole report.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			crash.getApp().setNumber(String.valueOf(info.versionCode));
			crash.getApp().setVersion(info.versionName);

			// null means nothing is queued yet; otherwise the string is the ObjectSerializer form
			// of an ArrayList of JSON reports, and each crash is appended at the end.
			String pending = Settings.getAppPrefs().getExceptionPendingToSend();
			ArrayList<String> list = pending == null ? new ArrayList<String>()
					: (ArrayList<String>) ObjectSerializer.deserialize(pending);
			list.add(crash.parseToJsonString());
			Settings.getAppPrefs().setExceptionPendingToSend(ObjectSerializer.serialize(list));
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Crash not queued: " + e.toString());
		}
	}

	/**
	 * Ends every path with a slash so that callers can append a file name directly, then creates
	 * each folder. Example: a files directory of /x/files becomes /x/files/, and an app folder
	 * setting of /y/App gives FILES_TRANSFER_DIR /y/App/Media/.
	 */
	private void initDirectories() {
		PRIVATE_FILES_DIR = withSlash(getFilesDir().getAbsolutePath());
		String appFiles = withSlash(Settings.getAppPrefs().getAppFilesDirectory());
		String appCache = withSlash(Settings.getAppPrefs().getAppCacheDirectory());

		FILES_TRANSFER_DIR = appFiles + "Media/";
		FILES_TRANSFER_PRIVATE_DIR = appFiles + "Private/";
		FILES_THUMBNAILS_TRANSFER_DIR = appFiles + "Thumbnails/";
		EXPORT_VCARD_DIR = appFiles + "vCards/";
		FILES_TEMP_DIR = appCache + "temp/";

		// Media and vCards stay visible to the gallery; the temp folder gets a .nomedia marker
		// like the private and thumbnail folders.
		makeDir(PRIVATE_FILES_DIR, false);
		makeDir(FILES_TRANSFER_DIR, false);
		makeDir(FILES_TRANSFER_PRIVATE_DIR, true);
		makeDir(FILES_THUMBNAILS_TRANSFER_DIR, true);
		makeDir(EXPORT_VCARD_DIR, false);
		makeDir(FILES_TEMP_DIR, true);
	}

	/**
	 * getAppFilesDirectory and getAppCacheDirectory must not return null: endsWith would throw and
	 * abort onCreate.
	 */
	private static String withSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * hidden: adds a .nomedia file so the gallery does not list the directory.
	 */
	private static void makeDir(String path, boolean hidden) {
		File dir = new File(path);
		// An existing directory passes. A failed mkdirs, or a plain file already at that path, is
		// logged and skips the .nomedia step, while the static path stays set.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Logger.e(LOG_TAG, "Cannot create " + path);
			return;
		}
		if (hidden) {
			try {
				// createNewFile returns false when the marker already exists, so later starts
				// leave it as is.
				new File(dir, ".nomedia").createNewFile();
			} catch (Exception e) {
				Logger.e(LOG_TAG, "Cannot create .nomedia in " + path + ": " + e.toString());
			}
		}
	}

	public static boolean isAppInBackground() {
		return appInBackground;
	}

	/**
	 * Activities call this as they show (false, false) and when another app's task comes to the
	 * top (true, true). disconnect drops the XMPP connection; in the background the app connects
	 * only to send or receive (a push, a pending message) and then leaves again.
	 */
	public static void setAppInBackground(boolean inBackground, boolean disconnect) {
		// Activities may call this from any thread; the volatile field makes the new value visible
		// to every reader.
		appInBackground = inBackground;
		// Before onCreate has set appContext, the disconnect is skipped without notice, though the
		// flag still changes.
		if (inBackground && disconnect && appContext != null) {
			disconnectXmpp(appContext);
		}
	}

	/**
	 * Drops the XMPP connection at once, for instance after the account or its password changed;
	 * the next bind or connect request logs in again with the stored account.
	 */
	public void forceXmppDisconnection() {
		disconnectXmpp(this);
	}

	/**
	 * Connects to XMPP to fetch what a push announced. As a request from a receiver, it leaves
	 * again after sending while the app is in the background.
	 */
	public void forceXmppConnection() {
		Intent intent = getXmppServiceIntent(this);
		intent.putExtra("connect", true);
		intent.putExtra("from_receiver", true);
		startService(intent);
	}

	/**
	 * Goes through startService, so the request reaches the service whether or not anything is
	 * bound, and the service is created first if it is not running.
	 */
	private static void disconnectXmpp(Context context) {
		Intent intent = getXmppServiceIntent(context);
		intent.putExtra("disconnect", true);
		context.startService(intent);
	}

	/**
	 * An explicit intent to XMPPService with ACTION_SERVICE; every start and bind in this class
	 * uses it, changing only the extras.
	 */
	private static Intent getXmppServiceIntent(Context context) {
		Intent intent = new Intent(context, XMPPService.class);
		intent.setAction(XMPPService.ACTION_SERVICE);
		return intent;
	}

	/**
	 * Has the XMPP service apply the privacy settings just saved to the connection (shown online
	 * or invisible). The bind does not itself connect.
	 */
	public void changeConnectionMode() {
		Intent intent = getXmppServiceIntent(this);
		intent.putExtra("no_action", true);
		// Binds just long enough for one call: onServiceConnected calls setConnectionMode and then
		// unbinds itself. BIND_AUTO_CREATE creates the service if it is not running.
		bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					IXMPPService.Stub.asInterface(service).setConnectionMode();
				} catch (RemoteException e) {
					Logger.e(LOG_TAG, "setConnectionMode: " + e.toString());
				}
				// Unbinds even when the call fails, since the RemoteException is caught above, so
				// the one-shot binding never stays open.
				unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Every half hour LocationAlarmReceiver refreshes the user's location, the first time once
	 * the delay AsyncGetLocation stored after its last run is over.
	 */
	public static void setLocationAlarm(Context context) {
		// Never in the past. Example: at 10:00 with 10:20 stored, the first run is at 10:20 and
		// then about every 30 minutes; with 09:00 stored, the first run is at 10:00.
		long first = Math.max(System.currentTimeMillis(), Settings.getAppPrefs().getLastLocationUpdate());
		setRepeatingAlarm(context, LocationAlarmReceiver.class, first, AlarmManager.INTERVAL_HALF_HOUR);
	}

	/**
	 * Once a day BirthdayMessageReceiver posts the birthday messages of the day, the first time
	 * now.
	 */
	public static void setBirthdayAlarm(Context context) {
		// Calling this again moves the next run to now, because it replaces the pending alarm.
		setRepeatingAlarm(context, BirthdayMessageReceiver.class, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY);
	}

	/**
	 * Once a day TrackingInfoReceiver uploads the counters of the past days, the first time in an
	 * hour.
	 */
	public static void setTrackingInfoAlarm(Context context) {
		// Example: set at 08:00, the first upload comes around 09:00 and then about once a day.
		setRepeatingAlarm(context, TrackingInfoReceiver.class, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_DAY);
	}

	/**
	 * Stores today's counts of address-book contacts and of GalreRel friends, which
	 * TrackingInfoReceiver uploads on a later day.
	 */
	public static void updateInfoTrackingInfo(Context context) {
		// Runs two database counts and two writes on the caller's thread, so a caller on the main
		// thread waits for all four.
		String date = TimeUtils.getDateForTrackingInfo();
		ContactsHelper contacts = ContactsHelper.getHelper(context);
		TrackingInfoHelper tracking = TrackingInfoHelper.getHelper(context);
		tracking.updateTrackingInfo(TrackingInfoTable.COL_NUMBER_OF_ADDRESSBOOK_CONTACTS, date, false,
				contacts.countMyAddessBookContacts());
		tracking.updateTrackingInfo(TrackingInfoTable.COL_NUMBER_OF_GALREREL_CONTACTS, date, false,
				contacts.countMyGalreRelContacts());
	}

	/**
	 * The same receiver and request code 0 mean a new call replaces the pending alarm.
	 */
	private static void setRepeatingAlarm(Context context, Class<?> receiver, long first, long interval) {
		Intent intent = new Intent(context, receiver);
		// FLAG_UPDATE_CURRENT keeps the one pending intent and updates its contents;
		// FLAG_IMMUTABLE stops the system or others from filling in extras, and newer Android
		// versions require a mutability flag.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at wall-clock time. Inexact repeating lets the system batch
		// alarms, so runs may drift from first and interval. Alarms are cleared on reboot, so they
		// must be set again after one.
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, interval, pendingIntent);
		Logger.i(LOG_TAG, "Alarm set for " + receiver.getSimpleName());
	}

	/**
	 * Asks the system to sync the app's contacts account now. force makes it a manual, expedited
	 * request that ignores the sync settings and back-off.
	 */
	public static void sincronizeAccount(boolean force) {
		Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
		Bundle extras = new Bundle();
		// With force false, both extras are false: a plain request that the sync manager may delay
		// under the user's sync settings.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, force);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	}
}
