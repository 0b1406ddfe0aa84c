/*
 * Robolectric tests of the signed-in home screen and the pages its side menu opens, run against
 * the stub server that every test starts and signs in to first. They drive the UI through the Host
 * helpers and then check the fragment in the content container, toasts, dialogs and the per-user
 * record the server keeps. Some tests aim a static URL in StaticString at a missing path to force
 * a failed request and restore it in a finally block, because that field is shared with every
 * later test. The tests also cover push broadcasts, the uploads from the location service and the
 * weekly plan grid.
 */
package com.ixvonex.courier.home;

import static com.ixvonex.courier.Host.tap;
import static com.ixvonex.courier.Host.toast;
import static com.ixvonex.courier.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.Host;
import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.LoginActivity;
import com.ixvonex.courier.fragment.AboutFragment;
import com.ixvonex.courier.fragment.MyCashFragment;
import com.ixvonex.courier.fragment.MyPlanFragment;
import com.ixvonex.courier.fragment.MyTaskFragment;
import com.ixvonex.courier.service.LocationService;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.CourierServer;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * The stub server; its JSON record for each user shows what the app uploaded.
	 */
	private CourierServer server;
	private Application app;

	@Before
	public void signedIn() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		Host.signIn(Host.MOBILE, Host.PASSWORD);
	}

	@After
	public void close() {
		Host.closeAll();
	}

	/**
	 * The page that is currently attached to the content container of the home screen.
	 */
	private static Fragment shown(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * The menu counts as open when one of its rows, the entry for the task page, is on screen.
	 */
	private static boolean menuShown(HomeActivity home) {
		return home.findViewById(R.id.rl_graborder).isShown();
	}

	@Test
	public void theMenuSwitchesPagesAndEachPageTogglesIt() {
		// Home opens on the task page with the menu closed. Picking a menu row switches the page
		// and closes the menu, and the title button of a page opens the menu again.
		HomeActivity home = Host.launch(HomeActivity.class);
		assertTrue(shown(home) instanceof MyTaskFragment);
		assertFalse(menuShown(home));
		tap(home, R.id.rl_myorder);
		assertTrue(shown(home) instanceof MyPlanFragment);
		assertFalse(menuShown(home));
		tap(home, R.id.ib_menu_title_myplan);
		assertTrue(menuShown(home));
		tap(home, R.id.rl_mybank);
		assertTrue(shown(home) instanceof MyCashFragment);
		tap(home, R.id.rl_about);
		assertTrue(shown(home) instanceof AboutFragment);
		tap(home, R.id.rl_graborder);
		assertTrue(shown(home) instanceof MyTaskFragment);
	}

	@Test
	public void exitClearsTheSessionAndBackOnceOnlyWarns() {
		HomeActivity home = Host.launch(HomeActivity.class);
		// onKeyDown returns true, so the first back is consumed: it only shows the exit warning
		// and does not finish the activity.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(StaticString.Str_exit_homeActivity, toast());
		assertFalse(home.isFinishing());

		tap(home, R.id.rl_exit);
		// The exit row asks for confirmation, and only the positive button goes on to clear the
		// session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The default "x" makes the test require a value cleared to an empty string, because a
		// removed key would return "x".
		assertEquals("", SharedPreferencesUtils.getString(app, StaticString.config_serverToken, "x"));
		assertEquals("", SharedPreferencesUtils.getString(app, StaticString.config_userId, "x"));
		Host.follow(home, LoginActivity.class);
	}

	@Test
	public void theFirstLoginDialogLeadsToThePlan() throws Exception {
		// The server is reset, so this sign-in goes through the login form, and the dialog shown
		// when home opens is answered with its positive button.
		server.reset();
		LoginActivity login = Host.launch(LoginActivity.class);
		type(login, R.id.et_mobile_login, Host.MOBILE);
		type(login, R.id.et_password_login, Host.PASSWORD);
		tap(login, R.id.btn_login_login);
		HomeActivity home = Host.follow(login, HomeActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(shown(home) instanceof MyPlanFragment);
	}

	@Test
	public void homeSendsANewPushClientIdUntilTheServerHasIt() {
		String url = StaticString.URL_updateDevicesToken;
		// The first launch sends the device token to a missing path, so the server cannot store
		// it; the finally block restores the shared static before anything else runs.
		StaticString.URL_updateDevicesToken = StaticString.getURL("missing");
		try {
			Host.launch(HomeActivity.class);
		} finally {
			StaticString.URL_updateDevicesToken = url;
		}
		// After the failed upload the server holds no device token, so the second launch has to
		// send the push client id again.
		assertFalse(server.user(Host.MOBILE).has("device_token"));
		Host.launch(HomeActivity.class);
		assertEquals(PushManager.getInstance().getClientid(app), server.user(Host.MOBILE).get("device_token").getAsString());
	}

	@Test
	public void aPushShowsTheTaskListOnlyWhileHomeIsInFront() {
		ActivityController<HomeActivity> controller = Host.open(HomeActivity.class, null);
		HomeActivity home = controller.get();
		// A push broadcast while home is in front switches home to the task list.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.courier"));
		Host.settle();
		assertTrue(home.findViewById(R.id.pullRefresh_item_mytask).isShown());
		tap(home, R.id.ib_menu_title_mytask);
		tap(home, R.id.rl_about);
		// While paused, home ignores the push and keeps the About page; after resume, the same
		// push brings back the task page and leaves the menu closed.
		controller.pause();
		app.sendBroadcast(new Intent("com.igexin.sdk.action.courier"));
		Host.settle();
		assertTrue(shown(home) instanceof AboutFragment);
		controller.resume();
		app.sendBroadcast(new Intent("com.igexin.sdk.action.courier"));
		Host.settle();
		assertTrue(shown(home) instanceof MyTaskFragment);
		assertFalse(menuShown(home));
	}

	@Test
	public void theLocationServiceUploadsEachFixButNotZero() {
		Host.launch(HomeActivity.class);
		// Permissions are granted after launch. Robolectric only records the service that home
		// started, so the test takes that intent and builds the service and its start command by
		// hand.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(locations).simulateLocation(fix(39.99, 116.31));
		Host.settle();
		// Each fix should land in the user's location record with the same coordinates, to within
		// 1e-9.
		JsonObject at = server.user(Host.MOBILE).getAsJsonObject("location");
		assertEquals(39.99, at.get("latitude").getAsDouble(), 1e-9);
		assertEquals(116.31, at.get("longitude").getAsDouble(), 1e-9);

		// A fix with latitude 0 is not uploaded, so the stored latitude stays at the earlier
		// 39.99.
		shadowOf(locations).simulateLocation(fix(0, 116.5));
		Host.settle();
		assertEquals(39.99, server.user(Host.MOBILE).getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
	}

	private static Location fix(double latitude, double longitude) {
		// Stamped with the current time so that the fix does not carry a zero timestamp.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void thePlanTogglesACellAndSavesTheRestCells() {
		HomeActivity home = Host.launch(HomeActivity.class);
		tap(home, R.id.rl_myorder);
		GridView grid = (GridView) home.findViewById(R.id.gv_planlist_myplan);
		// Eight rows of four cells: a title row plus seven weekdays, each with a label column and
		// three slots.
		assertEquals(4 * 8, grid.getAdapter().getCount());
		// Sunday (row 7) can always be changed; seeded as work, work, rest
		shadowOf(grid).performItemClick(7 * 4 + 1);
		// a second tap on save before the answer sends the same list again
		home.findViewById(R.id.btn_save_myplan).performClick();
		// Both saves must end in the success toast and never in the error toast.
		tap(home, R.id.btn_save_myplan);
		assertFalse(ShadowToast.showedToast(StaticString.Str_saveError_myplan));
		assertEquals(StaticString.Str_saveSuccess_myplan, toast());
		// Index 6 of this week's plan is Sunday, and tapping cell 29, its first slot, turned the
		// seeded [1,1,0] into [0,1,0].
		assertEquals("[0,1,0]", server.user(Host.MOBILE).getAsJsonObject("plan").getAsJsonArray("this").get(6).toString());

		tap(home, R.id.btn_nextweek);
		MyPlanFragment plan = (MyPlanFragment) shown(home);
		for (int day = 1; day <= 7; day++) {
			// Every day of next week lies in the future, so each has status 2.
			assertEquals(2, plan.getWeekOfDateStatus(day));
		}
		tap(home, R.id.btn_save_myplan);
		// Saving next week answers with its own saved message.
		assertEquals("已保存", toast());

		// a change to next week left unsaved is not saved against this week on return
		shadowOf((GridView) home.findViewById(R.id.gv_planlist_myplan)).performItemClick(7 * 4 + 2);
		// Cell 30 is Sunday's second slot in next week. Leaving for About and coming back reopens
		// the plan page before the save.
		tap(home, R.id.rl_about);
		tap(home, R.id.rl_myorder);
		tap(home, R.id.btn_save_myplan);
		assertEquals("[0,1,0]", server.user(Host.MOBILE).getAsJsonObject("plan").getAsJsonArray("this").get(6).toString());
	}

	@Test
	public void thisWeeksDaysArePastTodayOrToCome() {
		HomeActivity home = Host.launch(HomeActivity.class);
		tap(home, R.id.rl_myorder);
		MyPlanFragment plan = (MyPlanFragment) shown(home);
		int today = plan.getWeekOfDate();
		for (int day = 1; day <= 7; day++) {
			// Status by weekday is 0 before today, 1 for today and 2 after. If today is 3, days 1
			// and 2 give 0, day 3 gives 1, and days 4 to 7 give 2.
			assertEquals(day < today ? 0 : day == today ? 1 : 2, plan.getWeekOfDateStatus(day));
		}
		// a title cell handed back for a weekday cell shows the weekday alone
		GridView grid = (GridView) home.findViewById(R.id.gv_planlist_myplan);
		// Position 1 lies in the title row and position 4 starts the first weekday row. The
		// weekday view is built with the title cell passed as convertView, so the reused view must
		// hide its title line.
		View cell = grid.getAdapter().getView(4, grid.getAdapter().getView(1, null, grid), grid);
		assertEquals(View.GONE, cell.findViewById(R.id.ll_item_title_line_gridview).getVisibility());

		// a week that cannot be fetched stops the loading bar
		String url = StaticString.URL_GetScheduleList;
		// The fetch for next week is aimed at a missing path, and the finally block restores the
		// shared static.
		StaticString.URL_GetScheduleList = StaticString.getURL("missing");
		try {
			tap(home, R.id.btn_nextweek);
		} finally {
			StaticString.URL_GetScheduleList = url;
		}
		assertEquals(View.GONE, home.findViewById(R.id.pb_loading_myplan).getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndFindsNoUpdate() {
		HomeActivity home = Host.launch(HomeActivity.class);
		tap(home, R.id.rl_about);
		// The version name is shown with a "v " prefix.
		assertEquals("v 1.0", ((TextView) home.findViewById(R.id.tv_versionname_about)).getText().toString());
		tap(home, R.id.btn_update_about);
		assertEquals("当前已是最新版本", toast());
	}
}
