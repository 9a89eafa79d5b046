package com.galrerel.geeveeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.AsyncAccessNumbers;
import com.galrerel.geeveeapp.utils.LogWriter;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote debug, crash reports and the update banner, through the app against the
 * stand-ins; the team's side (a debug request, a release, the Asana project) through their HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class DevToolsJobsTest {

	private static final String API = "https://api.service.example/v1/devtools/";

	private Application app;
	private JSONObject user;

	@Before
	public void logIn() throws Exception {
		StandInServers.start();
		app = (Application) GalreRelApplication.appContext;
		user = StandInServers.signUp("devtools-password");
		assertTrue(StandInServers.logIn(app, user, "devtools-password"));
		AccountHelper.getHelper(app).delete(null, null);
		AccountHelper.getHelper(app).addAccount(new Account(user.optLong("pin"), user.getString("ani"),
				user.getString("galrerel_id"), user.getLong("user_id"), user.optString("user_hash_id"),
				"devtools-password", user.getString("country").toUpperCase(), user.optString("email"), 0));
		Settings.getAppPrefs().setUid(user.getString("user_id"));
	}

	/** With no connection log (no XMPP debugger), the log and the database still arrive, and the queue goes on. */
	@Test(timeout = 90000)
	public void clientDebugUploadsAndTheQueueGoesOn() throws Exception {
		new File(LogWriter.LOG_PATH.replace("log", "cn")).delete();
		// The helpers keep the database of the first test in this JVM: the upload reads this test's.
		app.openOrCreateDatabase("galrerel_v2.db", 0, null).close();
		String debugId = call("POST", API + "client_debug_requests", new JSONObject().put("user_id", user.get("user_id")))
				.getJSONObject("data").getString("client_debug_id");
		new MeRestConsumer(app, null).getPullNotifications();
		StandInServers.idleUntil(() -> Settings.getAppPrefs().isInDebugMode(), 20000);
		assertEquals(debugId, Settings.getAppPrefs().getClientDebugId());
		Settings.getAppPrefs().setAccessNumberUpdated(false);
		SerialExecutor.getInstance().execute(new AsyncAccessNumbers(app));

		final String uploads = "[\"log.txt\",\"galrerel_v2.db\"]";
		StandInServers.idleUntil(() -> Settings.getAppPrefs().getAccessNumberUpdated() && uploads.equals(uploads(debugId)), 30000);
		Settings.getAppPrefs().setClientDebugId(null);
		Settings.getAppPrefs().setDebugMode(false);
		assertEquals(uploads, uploads(debugId));
		assertTrue(Settings.getAppPrefs().getAccessNumberUpdated());
	}

	/** The names of the files the stand-in received with the id, in order. */
	private static String uploads(String debugId) throws Exception {
		JSONArray names = new JSONArray();
		JSONArray uploads = call("GET", API + "client_debug/" + debugId, null).getJSONArray("data");
		for (int i = 0; i < uploads.length(); i++) {
			names.put(uploads.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	/** A crash on an app thread becomes an Asana task on the next connection. */
	@Test(timeout = 90000)
	public void uncaughtExceptionReachesAsanaOnTheNextConnection() throws Exception {
		Settings.getAppPrefs().setExceptionPendingToSend(null);
		Settings.getAppPrefs().setFirstRun(false);
		final Throwable[] crash = new Throwable[1];
		Thread worker = new Thread(() -> {
			crash[0] = new IllegalStateException("crash " + StandInServers.uniqueDigits(12));
			throw (IllegalStateException) crash[0];
		});
		worker.start();
		worker.join();
		final String trace = Log.getStackTraceString(crash[0]);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final String[] found = new String[1];
		StandInServers.idleUntil(() -> {
			JSONArray tasks = call("GET", "https://app.asana.com/api/1.0/tasks?project=ASANA_PROJECT_ID&opt_fields=notes", null)
					.getJSONArray("data");
			for (int i = 0; i < tasks.length() && found[0] == null; i++) {
				String notes = tasks.getJSONObject(i).getString("notes");
				if (notes.contains(crash[0].getMessage())) {
					found[0] = new JSONObject(new JSONObject(notes).getString("data")).getString("trace");
				}
			}
			return found[0] != null;
		}, 30000);
		Settings.getAppPrefs().setExceptionPendingToSend(null);
		assertEquals(trace, found[0]);
	}

	/** A pull answer naming a newer market version shows the Chat tab's banner; the same version doesn't. */
	@Test(timeout = 90000)
	public void newerMarketVersionShowsTheUpdateBanner() throws Exception {
		shadowOf(app).declareActionUnbindable(XMPPService.ACTION_UPDATE_ROSTER);
		shadowOf(app).declareActionUnbindable(XMPPService.ACTION_BROADCAST);
		assertEquals(View.VISIBLE, bannerAfterRelease("2"));
		assertEquals(View.GONE, bannerAfterRelease("1"));
		// Versions compare part by part as numbers: 1.10 is newer than an installed 1.9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		assertEquals(View.VISIBLE, bannerAfterRelease("1.10"));
	}

	private int bannerAfterRelease(final String version) throws Exception {
		call("POST", API + "apps_versioning/android", new JSONObject().put("market_version", version).put("min_version", "1"));
		new MeRestConsumer(app, null).getPullNotifications();
		StandInServers.idleUntil(() -> version.equals(Settings.getAppPrefs().getMarketVersion()), 20000);
		GalreRel main = Robolectric.buildActivity(GalreRel.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main.findViewById(R.id.layout_update_app).getVisibility();
	}

	/** A JSON request of the team's side to a stand-in (Asana wants a bearer token). */
	private static JSONObject call(String method, String url, JSONObject body) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Bearer team");
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
			return new JSONObject(text.useDelimiter("\\A").next());
		}
	}
}
