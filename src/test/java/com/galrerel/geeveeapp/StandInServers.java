/*
 * Starts and probes the local servers the integration tests reach, creates users on them, and
 * pumps Robolectric's main looper until a condition holds. start launches one python3 process per
 * JVM and ties it to the JVM's lifetime through a shutdown hook that closes its stdin. signUp
 * posts straight over HTTPS. logIn goes through the app's RegistrationRestConsumer, so its answer
 * needs the main looper turned by idleUntil. idleUntilQueueEmpty reads private fields of
 * SerialExecutor, HttpRestConsumer and Volley's RequestQueue to tell when the app has gone idle.
 */
package com.galrerel.geeveeapp;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the tests that reach the stand-in servers through the app's own code: starts
 * stubs/servers/run.py once per JVM when nothing listens on its ports yet (the hosts file and trust
 * store it serves with are the ones pom.xml gives the JVM), and stops it when the JVM exits.
 */
public final class StandInServers {

	/**
	 * start returns only once all of these ports accept connections. The last port alone decides
	 * whether the servers are already running.
	 */
	private static final int[] PORTS = { 443, 80, 5222 };

	private StandInServers() {
	}

	public static synchronized void start() throws Exception {
		// If the last port is already open, the servers count as running and nothing is launched
		// again.
		if (isOpen(PORTS[PORTS.length - 1])) {
			return;
		}
		// The log and the servers' files live in the directory of the trust store named by
		// javax.net.ssl.trustStore. If that property is unset, new File(null) throws
		// NullPointerException.
		File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
		final Process process = new ProcessBuilder("python3", "stubs/servers/run.py", "--dir", dir.getPath(),
				"--until-stdin-closes").redirectErrorStream(true).redirectOutput(new File(dir, "servers.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					// Closing stdin is the end signal that --until-stdin-closes asks for; destroy
					// then ends the process if it is still running.
					process.getOutputStream().close();
				} catch (IOException ignored) {
				}
				process.destroy();
			}
		});
		// One 30-second deadline covers all three ports together, not each port.
		long deadline = System.currentTimeMillis() + 30000;
		for (int port : PORTS) {
			while (!isOpen(port)) {
				// Fails at once when the process has exited, instead of waiting out the deadline.
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("The stand-in servers did not start, see " + dir + "/servers.log");
				}
				Thread.sleep(100);
			}
		}
	}

	private static boolean isOpen(int port) {
		try (Socket socket = new Socket()) {
			// Each probe waits at most 500 ms for a loopback connection; a refused or timed-out
			// connect counts as closed.
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds count random decimal digits; count 7 gives one of 10,000,000 strings, and nothing
	 * stops two calls from repeating one.
	 */
	public static String uniqueDigits(int count) {
		StringBuilder digits = new StringBuilder();
		while (digits.length() < count) {
			digits.append(ThreadLocalRandom.current().nextInt(10));
		}
		return digits.toString();
	}

	/**
	 * A new user on the REST stand-in, signed up by the test itself (with any more form fields given);
	 * returns the account object.
	 */
	public static JSONObject signUp(String password, String... more) throws Exception {
		// 1555 plus 7 random digits gives an 11-digit phone number, reused for the galrerel_id and
		// for the email's local part.
		String phone = "1555" + uniqueDigits(7);
		String form = "phone_number=" + phone + "&first_name=Test&last_name=User&country=us&galrerel_id=t" + phone
				+ "&email=t" + phone + "%40example.org&password=" + URLEncoder.encode(password, "UTF-8") + String.join("", more);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.service.example/v1/users").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// The \A delimiter makes next() return the whole body as one token, and the account is the
		// body's data object. An error status makes getInputStream throw, which fails the caller.
		try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
			return new JSONObject(body.useDelimiter("\\A").next()).getJSONObject("data");
		}
	}

	/**
	 * Logs the user in through the app's own consumer, which stores the access token; true once
	 * the server accepted it, false on an error or no answer.
	 */
	public static boolean logIn(Context context, JSONObject user, String password) throws Exception {
		// Stays null until a listener answers and is then true or false, so the wait can tell no
		// answer from a rejection.
		final Boolean[] accepted = new Boolean[1];
		new RegistrationRestConsumer(context, new RestConsumerListener() {
			@Override
			public void responseSuccess(Object object) {
				accepted[0] = true;
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				accepted[0] = false;
			}
		}).loginUser(user.getString("ani"), password);
		// Volley answers on the main looper, so the wait idles it. After 20 seconds with no answer
		// the result is false.
		idleUntil(() -> accepted[0] != null, 20000);
		return Boolean.TRUE.equals(accepted[0]);
	}

	/**
	 * Runs the main looper, where Volley delivers its answers, until done holds or millis pass.
	 */
	public static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		// Returns silently on timeout, so callers must check the condition themselves afterwards.
		// Each pass idles the looper and then sleeps 20 ms so that worker threads can progress.
		while (!done.call() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper until the app's serial job queue is empty and no REST request is
	 * waiting for its answer, whose listener may queue more jobs, so that no job waits on this
	 * test's looper after the test ends. A request whose answer was handed to an earlier test's
	 * looper never finishes, so only requests with no answer yet are waited for.
	 */
	public static void idleUntilQueueEmpty() throws Exception {
		final Field active = SerialExecutor.class.getDeclaredField("active");
		active.setAccessible(true);
		Field queue = HttpRestConsumer.class.getDeclaredField("requestQueue");
		queue.setAccessible(true);
		Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
		current.setAccessible(true);
		// requestQueue is read as a static field. The set is Volley's live set of requests in
		// progress, locked while it is iterated because network threads change it.
		final Set<?> requests = (Set<?>) current.get(queue.get(null));
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (requests) {
				for (Object request : requests) {
					if (!((Request<?>) request).hasHadResponseDelivered()) {
						return false;
					}
				}
			}
			// The app counts as idle when no request still waits for its answer and
			// SerialExecutor's active field is null.
			return active.get(SerialExecutor.getInstance()) == null;
		}, 30000);
	}
}
