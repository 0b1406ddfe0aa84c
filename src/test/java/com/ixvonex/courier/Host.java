/*
 * Test helpers that run the app under Robolectric against a CourierServer. server starts the
 * server and resets it, and signIn stores a session without any screens. open, follow and launch
 * create activities and record their controllers so that closeAll can destroy them. settle is the
 * core: requests run on MyPostThread threads and their answers come back through main-looper
 * handlers, so it alternates idling the looper with checking for live request threads.
 */
package com.ixvonex.courier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvonex.courier.activity.SplashActivity;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.FormatDataUtils;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.CourierServer;

/**
 * Plays the phone for the tests: runs the main thread until the app's requests are answered, and
 * opens the activities the app starts.
 */
public class Host {
	/**
	 * Controllers are kept in opening order; the list is static, so it lasts across tests until
	 * closeAll empties it.
	 */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	/** The seeded verified courier (README). */
	public static final String MOBILE = "13800138000", PASSWORD = "123456";

	/** The server stand-in, on the ports the build reserved, back in its seed state. */
	public static CourierServer server() {
		try {
			// Both ports come from the courier.server and courier.image system properties, which
			// must be set for the tests to run.
			CourierServer server = CourierServer.start(URI.create(System.getProperty("courier.server")).getPort(),
					URI.create(System.getProperty("courier.image")).getPort());
			// The server is reset on every call, so each test starts from the seed data whatever
			// earlier tests changed.
			server.reset();
			return server;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in through the app's own request code and stores the session as LoginActivity does. */
	public static void signIn(String mobile, String password) {
		try {
			Context app = RuntimeEnvironment.getApplication();
			JSONObject send = new JSONObject();
			send.put("mobile", mobile);
			send.put("password", FormatDataUtils.formatMD5(password));
			send.put("user_token", "token-of-" + mobile);
			// syncPost answers on the calling thread, so no settling is needed; the data object of
			// the answer holds the server token and the user id.
			JSONObject data = new JSONObject(MyPostThread.syncPost(StaticString.URL_login, send, false))
					.getJSONObject("data");
			SharedPreferencesUtils.saveString(app, StaticString.config_serverToken, data.getString("server_token"));
			SharedPreferencesUtils.saveString(app, StaticString.config_userId, data.getString("_id"));
			SharedPreferencesUtils.saveString(app, StaticString.config_userToken, "token-of-" + mobile);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main thread until no request of the app is under way, then lets clock pass. */
	public static void settle(Duration clock) {
		try {
			// It makes at most 1000 rounds of about 10 ms, roughly ten seconds, then goes on even
			// if a request is still running.
			for (int i = 0; i < 1000; i++) {
				// Runs every queued main-thread task, the handlers of answered requests included;
				// an answer may start a new request, hence the loop.
				shadowOf(Looper.getMainLooper()).idle();
				boolean busy = false;
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// Threads are matched by type, so only a live MyPostThread counts as busy.
					busy |= thread instanceof MyPostThread && thread.isAlive();
				}
				if (!busy) {
					break;
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// a frame passes too, so that what the answer changed is laid out
		shadowOf(Looper.getMainLooper()).idleFor(clock.plusMillis(20));
	}

	public static void settle() {
		settle(Duration.ZERO);
	}

	/** Opens an activity as the system would, and lets it load. */
	public static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		opened.add(controller);
		settle();
		return controller;
	}

	/** Opens the activity that from started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails unless the latest started intent names exactly the expected class;
		// getNextStartedActivity also removes that intent, so each start is followed only once.
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return open(expected, next).get();
	}

	/** Destroys every activity opened, as the end of the app's process would. */
	public static void closeAll() {
		// Controllers are closed newest first, the reverse of opening.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).close();
		}
		opened.clear();
	}

	public static void type(Activity activity, int id, String text) {
		((android.widget.TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps a view and lets the app's answer come back. */
	public static void tap(Activity activity, int id) {
		// The click runs at once, and settle then lets any request it started come back.
		activity.findViewById(id).performClick();
		settle();
	}

	/** A finger goes down at 300 px, moves past the slop, then on to 300 + distance, and lifts. */
	public static void drag(View view, float distance) {
		long t = SystemClock.uptimeMillis();
		float y = 300;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// With distance 300, the moves land at 340 and 600 and the lift at 600; PullToRefreshBase
		// halves the 300 into a 150 px pull.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y + Math.signum(distance) * 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y + distance, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y + distance, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Starts the app anew from its launcher activity, the screens of an earlier start closed, and
	 * opens the screen it goes to after its timer.
	 */
	public static <T extends Activity> T launch(Class<T> expected) {
		// closeAll runs first, so opened holds only this start's screens.
		closeAll();
		Activity splash = open(SplashActivity.class, null).get();
		settle(Duration.ofSeconds(3));
		return follow(splash, expected);
	}
}
