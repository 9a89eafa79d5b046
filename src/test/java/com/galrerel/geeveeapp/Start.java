/*
 * Runs the app's launch under Robolectric and saves a PNG of each screen it reaches. start builds
 * XMPPService first and registers its binder for every bind action, then opens the launcher
 * activity and follows each activity a screen starts, up to four. After each opening, settle pumps
 * the main looper, passes started-service intents to the one service and fires due alarms. The
 * fired set is shared across settle calls, so each PendingIntent fires at most once per test. When
 * the path ends on GalreRel, each action bar tab is selected and drawn as well.
 */
package com.galrerel.geeveeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start under Robolectric, its host here: {@code mvn -B test -Dtest=Start}. It resolves
 * the manifest's launcher and runs it as the host would, following each screen that a screen opens,
 * and does the host's part that Robolectric leaves out: it starts XMPPService when a screen binds or
 * starts it, and delivers the alarms the app sets. Each screen it shows is written as a PNG to
 * target/screens/. The stand-in servers (stubs/servers) answer the app's calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Every action XMPPService is bound with here; a bind intent carrying any other action finds
	 * no registered binder.
	 */
	private static final String[] ACTIONS = { XMPPService.ACTION_SERVICE, XMPPService.ACTION_CHAT,
			XMPPService.ACTION_UPDATE_ROSTER, XMPPService.ACTION_VOIP, XMPPService.ACTION_BROADCAST };

	private final File screens = new File("target/screens");
	private Application app;
	/**
	 * The single XMPPService instance; every bind and every started-service intent goes to it.
	 */
	private XMPPService service;
	/**
	 * PendingIntents already fired. An alarm set again with an equal PendingIntent is not fired a
	 * second time.
	 */
	private final Set<PendingIntent> fired = new HashSet<>();

	/** No account stored: the registration flow's first screen. */
	@Test
	public void withoutAccount() throws Exception {
		start("no-account");
	}

	/** An account stored as a log-in leaves it: the main screen and each of its five tabs. */
	@Test
	public void withAccount() throws Exception {
		StandInServers.start();
		// app is set before logIn because logIn stores the account and profile through it.
		app = (Application) GalreRelApplication.appContext;
		logIn("start-password");
		start("account");
	}

	private void logIn(String password) throws Exception {
		JSONObject user = StandInServers.signUp(password);
		// The boolean result is not checked; the account is stored either way.
		StandInServers.logIn(app, user, password);
		// The opt getters give 0 or "" for fields missing from the sign-up answer. ani,
		// galrerel_id, user_id and country are required and throw if absent.
		Account account = new Account(user.optLong("pin"), user.getString("ani"), user.getString("galrerel_id"),
				user.getLong("user_id"), user.optString("user_hash_id"), password,
				user.getString("country").toUpperCase(), user.optString("email"), user.optInt("privacy_flags"));
		AccountHelper.getHelper(app).addAccount(account);
		String name = user.optString("first_name") + " " + user.optString("last_name");
		// Adds a profile row for the user's own id, with the display name "first last" and its
		// abbreviation.
		ContactsProfileHelper.getHelper(app).insertProfile(new ContactProfile(account.getUser_id(), user.optString("first_name"),
				user.optString("last_name"), null, name, TheRipperUtils.getAbbreviatedNameFromString(name), null, null, null));
		// The uid is stored as the decimal user id.
		Settings.getAppPrefs().setUid(String.valueOf(account.getUser_id()));
	}

	private void start(String name) throws Exception {
		app = (Application) GalreRelApplication.appContext;
		screens.mkdirs();
		// Must run before the launcher opens, because a screen's bind finds a binder only if one
		// is already registered.
		hostService();
		// getLaunchIntentForPackage resolves the manifest's launcher activity; if it returns null,
		// the loop never runs.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// Follows at most four screens, named for example account-1- followed by the activity
		// class name. The loop also ends when a screen starts no activity, since
		// getNextStartedActivity then returns null.
		for (int step = 1; intent != null && step <= 4; step++) {
			activity = open(intent);
			render(activity, name + "-" + step + "-" + activity.getClass().getSimpleName());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		// Only the last screen reached counts; tabs are drawn only when it is GalreRel.
		if (activity instanceof GalreRel) {
			GalreRel main = (GalreRel) activity;
			for (int tab = 0; tab < main.getSupportActionBar().getTabCount(); tab++) {
				// Each tab is selected, settled and drawn as name-tabN, with N counting from 1.
				main.getSupportActionBar().setSelectedNavigationItem(tab);
				settle();
				render(main, name + "-tab" + (tab + 1));
			}
		}
	}

	private Activity open(Intent intent) throws Exception {
		// The activity class comes from the intent's component name, so the intent must be
		// explicit.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() and then visible() attach the window, so the decor view can be laid out and
		// drawn.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		settle();
		return activity;
	}

	/** Creates XMPPService and hands its binders to the screens that bind it, as the host would. */
	private void hostService() {
		ServiceController<XMPPService> controller = Robolectric.buildService(XMPPService.class).create();
		service = controller.get();
		ComponentName component = new ComponentName(app, XMPPService.class);
		for (String action : ACTIONS) {
			Intent bind = new Intent(app, XMPPService.class).setAction(action);
			// Registers the service's binder for this exact bind intent, one per action, so
			// bindService calls with matching intents connect to it.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
		}
	}

	/** Runs the main looper, hands started services and due alarms on, until nothing is left. */
	private void settle() throws Exception {
		// 20 rounds give 500 ms of looper time each, 10 seconds in all, with 50 ms of real sleep
		// between rounds for network threads.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (XMPPService.class.getName().equals(started.getComponent().getClassName())) {
					// Only XMPPService starts are delivered, with the round number as the start
					// id; other started services are taken off the queue and dropped.
					service.onStartCommand(started, 0, round);
				}
			}
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// Iterates over a copy, because firing an alarm can schedule another one into the
			// shadow's list.
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
				// An alarm fires once its trigger time has passed on the wall clock and its
				// PendingIntent has not fired before.
				if (alarm.getTriggerAtMs() <= System.currentTimeMillis() && fired.add(alarm.operation)) {
					alarms.fireAlarm(alarm);
				}
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void render(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// A root that has not been laid out has a width or height of 0; 480 by 800 is used then so
		// that the bitmap can still be created.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File(screens, name + ".png"));
	}
}
