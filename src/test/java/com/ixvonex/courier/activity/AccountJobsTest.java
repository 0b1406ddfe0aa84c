/*
 * Robolectric tests of the account screens against CourierServer: login and its routing by account
 * status, the three register steps, the checks of steps one and two, the scaling of camera photos,
 * a multipart number field, and password reset. Each test starts from a reset server and ends with
 * Host.closeAll. Screens are driven only through the Host helpers, which type, tap, follow started
 * activities and settle the main thread, so every assertion runs after the app's requests have
 * been answered.
 */
package com.ixvonex.courier.activity;

import static com.ixvonex.courier.Host.tap;
import static com.ixvonex.courier.Host.toast;
import static com.ixvonex.courier.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.Host;
import com.ixvonex.courier.R;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CourierServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The server is used to read what the app stored and the SMS codes it issued.
	 */
	private CourierServer server;

	@Before
	public void start() {
		server = Host.server();
	}

	@After
	public void close() {
		Host.closeAll();
	}

	/**
	 * The app starts afresh on each call, so repeated calls in one test each meet a new
	 * LoginActivity.
	 */
	private static LoginActivity login(String mobile, String password) {
		LoginActivity login = Host.launch(LoginActivity.class);
		type(login, R.id.et_mobile_login, mobile);
		type(login, R.id.et_password_login, password);
		tap(login, R.id.btn_login_login);
		return login;
	}

	/**
	 * An all-black PNG in a temp file; only its size matters to the tests.
	 */
	private static File picture(int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Clicks inside the latest popup shown anywhere in the app, so it must come right after the
	 * tap that opened that popup.
	 */
	private static void clickPopup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
	}

	/**
	 * Logs the seeded courier in and checks that the first HomeActivity start carries FIRSTLOGIN,
	 * while a second login from the same screen does not.
	 */
	@Test
	public void logInOpensHomeFirstWithThePlanHint() {
		LoginActivity login = login(Host.MOBILE, Host.PASSWORD);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("FIRSTLOGIN", false));
		assertEquals(StaticString.Str_loginSuccess_login, toast());
		// A non-empty server token shows the server recorded the session.
		assertFalse(server.user(Host.MOBILE).get("server_token").getAsString().isEmpty());
		// the password is not kept on the phone
		assertEquals("", SharedPreferencesUtils.getString(login, StaticString.config_password, "x"));

		tap(login, R.id.btn_login_login);
		assertFalse(shadowOf(login).getNextStartedActivity().hasExtra("FIRSTLOGIN"));
	}

	/**
	 * Each call fills both fields, so each toast is the first failing check: empty mobile,
	 * malformed mobile, empty password, short password, then a wrong password.
	 */
	@Test
	public void loginChecksItsFieldsInOrderAndShowsServerCodes() {
		login("", "123456");
		assertEquals(StaticString.Str_emtpyMobile_login, toast());
		login("12345", "123456");
		assertEquals(StaticString.Str_notAMobile_login, toast());
		login(Host.MOBILE, "");
		assertEquals(StaticString.Str_emptyPassword_login, toast());
		LoginActivity login = login(Host.MOBILE, "12345");
		assertEquals(StaticString.Str_shortPassword_login, toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		login(Host.MOBILE, "654321");
		// The wrong-password message is compared as a literal, not as a StaticString.
		assertEquals("手机号或密码错误，请重新输入", toast());
	}

	/**
	 * The seeded numbers 13800138001 to 13800138004 each have a different account status; two of
	 * them open RegisterInfoActivity with their message and two stay on the login screen.
	 */
	@Test
	public void loginRoutesByTheAccountStatus() {
		Host.follow(login("13800138001", Host.PASSWORD), RegisterInfoActivity.class);
		assertEquals(StaticString.Str_UnsubmitInfo_login, toast());
		assertNull(shadowOf(login("13800138002", Host.PASSWORD)).getNextStartedActivity());
		assertEquals(StaticString.Str_InfoVerifying_login, toast());
		Host.follow(login("13800138003", Host.PASSWORD), RegisterInfoActivity.class);
		assertEquals(StaticString.Str_VerifyingFail_login, toast());
		assertNull(shadowOf(login("13800138004", Host.PASSWORD)).getNextStartedActivity());
		assertEquals(StaticString.Str_Locked_login, toast());
	}

	/**
	 * Walks the whole sign-up: mobile, SMS code and password; then name, birthday, photo, school,
	 * leaving year and the QQNum field; then the weekly plan. After each step it checks what the
	 * server stored.
	 */
	@Test
	public void registerInThreeSteps() throws Exception {
		LoginActivity login = Host.launch(LoginActivity.class);
		tap(login, R.id.btn_register_login);
		RegisterActivity one = Host.follow(login, RegisterActivity.class);
		// a space typed after the number is dropped, for the code and for the sign-up alike
		type(one, R.id.et_mobile_registerone, "13912345678 ");
		tap(one, R.id.tv_get_verrifycode_registerone);
		assertEquals(StaticString.Str_SMSSendOK_registOne, toast());
		// Once the code is sent, the code button turns into a 30 second countdown.
		assertEquals("30秒后重试", ((TextView) one.findViewById(R.id.tv_get_verrifycode_registerone)).getText().toString());
		// This is the code the server issued for this number.
		type(one, R.id.et_verrifycode_registerone, server.smsCode("13912345678"));
		type(one, R.id.et_password_registerone, "abcdef");
		tap(one, R.id.btn_resubmit_registerone);

		RegisterInfoActivity two = Host.follow(one, RegisterInfoActivity.class);
		type(two, R.id.et_name_registerInfo, "小明");
		tap(two, R.id.tv_birthday_registerInfo);
		// Confirms the birthday popup without changing it.
		clickPopup(R.id.bt_OK_pop);
		tap(two, R.id.iv_principalImage_registerInfo);
		clickPopup(R.id.ll_myImage_inPopup);
		// Choosing the album starts an ACTION_PICK for a result, which the test answers with a
		// 1840 by 1040 file.
		Intent pick = shadowOf(two).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(two).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(1840, 1040))));
		tap(two, R.id.ll_chooseSchool_registerInfo);
		RegisterChooseSchoolActivity school = Host.follow(two, RegisterChooseSchoolActivity.class);
		ListView schools = (ListView) school.findViewById(R.id.lv_schoollist_chooseschool);
		// Picking the second school makes that screen set result code 101, and the test hands the
		// result back to step two itself with receiveResult.
		shadowOf(schools).performItemClick(1);
		assertEquals(101, shadowOf(school).getResultCode());
		shadowOf(two).receiveResult(shadowOf(two).getNextStartedActivityForResult().intent, 101,
				shadowOf(school).getResultIntent());
		assertEquals("北京市清华大学", ((TextView) two.findViewById(R.id.tv_chooseSchool_registerInfo)).getText().toString());
		tap(two, R.id.ll_leaveSchoolYear_registerInfo);
		clickPopup(R.id.bt_OK_pop);
		type(two, R.id.et_QQNum_registerInfo, "123456789");
		tap(two, R.id.btn_commitInfo_registerInfo);
		// The commit of step two leaves the account verifying, with the name, the school and a
		// stored photo.
		assertEquals("verifying", server.user("13912345678").get("status").getAsString());
		assertEquals("小明", server.user("13912345678").get("name").getAsString());
		assertEquals("北京市清华大学", server.user("13912345678").get("school").getAsString());
		assertTrue(server.user("13912345678").get("photo").getAsInt() > 0);

		RegisterMyPlanActivity three = Host.follow(two, RegisterMyPlanActivity.class);
		GridView grid = (GridView) three.findViewById(R.id.gv_planlist_registerPlan);
		assertEquals(4 * 8, grid.getAdapter().getCount());
		// a title cell handed back for a weekday cell shows the weekday alone
		View cell = grid.getAdapter().getView(9, grid.getAdapter().getView(1, null, grid), grid);
		assertEquals(View.GONE, cell.findViewById(R.id.ll_item_title_line_gridview).getVisibility());
		// Sunday's evening, the last cell, can always be changed: it becomes a rest cell
		shadowOf(grid).performItemClick(4 * 8 - 1);
		// a second tap on save before the answer sends the same list again
		three.findViewById(R.id.btn_save_registerPlan).performClick();
		tap(three, R.id.btn_save_registerPlan);
		// The double save must not bring up the data-failure toast.
		assertFalse(ShadowToast.showedToast(StaticString.Str_myCash_getDataFailed));
		assertEquals(StaticString.Str_successCommit_registTwo, toast());
		// The plan screen closes itself after a successful save.
		assertTrue(three.isFinishing());
		// The saved plan holds 0 at this[6][2], the entry the tap on the last cell changed.
		assertEquals(0, server.user("13912345678").getAsJsonObject("plan").getAsJsonArray("this").get(6)
				.getAsJsonArray().get(2).getAsInt());
	}

	/**
	 * Step one is checked in the order asserted: a malformed mobile, a number already registered,
	 * a code that is too short, a short password, then a code the server never issued.
	 */
	@Test
	public void registerStepOneRefusesBadInputAndKnownNumbers() {
		LoginActivity login = Host.launch(LoginActivity.class);
		tap(login, R.id.btn_register_login);
		RegisterActivity one = Host.follow(login, RegisterActivity.class);
		type(one, R.id.et_mobile_registerone, "1234");
		tap(one, R.id.tv_get_verrifycode_registerone);
		assertEquals(StaticString.Str_notAMobile_registerOne, toast());
		type(one, R.id.et_mobile_registerone, Host.MOBILE);
		tap(one, R.id.tv_get_verrifycode_registerone);
		assertEquals("账户已注册,请直接登陆", toast());
		type(one, R.id.et_verrifycode_registerone, "123");
		tap(one, R.id.btn_resubmit_registerone);
		assertEquals(StaticString.Str_lengthVerifyCode_registOne, toast());
		type(one, R.id.et_verrifycode_registerone, "123456");
		type(one, R.id.et_password_registerone, "abc");
		tap(one, R.id.btn_resubmit_registerone);
		assertEquals(StaticString.Str_shortPassword_registOne, toast());
		type(one, R.id.et_mobile_registerone, "13912345678");
		type(one, R.id.et_password_registerone, "abcdef");
		tap(one, R.id.btn_resubmit_registerone);
		// 123456 was never issued to 13912345678, so the server refuses it.
		assertEquals("验证码非法", toast());

		// the countdown stops with the screen
		tap(one, R.id.tv_get_verrifycode_registerone);
		Host.closeAll();
		// Two seconds after the screen closed, the countdown text is still where it was at the
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("30秒后重试", ((TextView) one.findViewById(R.id.tv_get_verrifycode_registerone)).getText().toString());
	}

	/**
	 * Opens step two alone, without a login, to check its fields in screen order and how camera
	 * photos are scaled.
	 */
	@Test
	public void registerStepTwoChecksInScreenOrderAndScalesThePhoto() throws Exception {
		ActivityController<RegisterInfoActivity> controller = Host.open(RegisterInfoActivity.class, null);
		RegisterInfoActivity two = controller.get();
		// Each commit stops at the first empty field: name, then birthday, then photo.
		tap(two, R.id.btn_commitInfo_registerInfo);
		assertEquals(StaticString.Str_emptyName_registTwo, toast());
		type(two, R.id.et_name_registerInfo, "小明");
		tap(two, R.id.btn_commitInfo_registerInfo);
		assertEquals(StaticString.Str_emptyBirthday_registTwo, toast());
		tap(two, R.id.tv_birthday_registerInfo);
		clickPopup(R.id.bt_OK_pop);
		tap(two, R.id.btn_commitInfo_registerInfo);
		assertEquals(StaticString.Str_emptyImage_registTwo, toast());

		// the camera writes its photo where the app asked; initPic scales it to 920 wide
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaScanner answers the calls made on the media authority for the camera's file.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		tap(two, R.id.iv_principalImage_registerInfo);
		clickPopup(R.id.ll_camera_inPopup);
		Intent camera = shadowOf(two).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app names the output file in EXTRA_OUTPUT, and the test writes the photo there as a
		// camera app would.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(1840, 1040, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(two).receiveResult(camera, Activity.RESULT_OK, null);
		// The asserted sizes fit within 920 by 520 and keep the shape: 1840 by 1040 halves to 920
		// by 520, and 1000 by 1000 scales by 0.52, the smaller of 920/1000 and 520/1000, to 520 by
		// 520.
		assertScaled(two, 920, 520);
		// A second result arrives before the file changes; only the result after the next write is
		// checked.
		shadowOf(two).receiveResult(camera, Activity.RESULT_OK, null);
		ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(two).receiveResult(camera, Activity.RESULT_OK, null);
		assertScaled(two, 520, 520);

		// With the photo set, the next missing field is the school.
		tap(two, R.id.btn_commitInfo_registerInfo);
		assertEquals(StaticString.Str_emptySchool_registTwo, toast());

		// the system recreates the screen while the camera is open: the photo still arrives
		tap(two, R.id.iv_principalImage_registerInfo);
		clickPopup(R.id.ll_camera_inPopup);
		camera = shadowOf(two).getNextStartedActivityForResult().intent;
		ImageIO.write(new BufferedImage(1840, 1040, BufferedImage.TYPE_INT_RGB), "png",
				new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// recreate replaces the activity as a configuration change would; the result then goes to
		// the new instance, which must still know the output file.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertScaled(controller.get(), 920, 520);
	}

	/**
	 * Posts the register info as multipart with graduate_year given as an int, and checks that the
	 * server received the text 2018.
	 */
	@Test
	public void aMultipartNumberGoesAsText() throws Exception {
		// 13800138001 is the seeded account that has not yet submitted its info.
		Host.signIn("13800138001", Host.PASSWORD);
		Context app = RuntimeEnvironment.getApplication();
		JSONObject send = new JSONObject();
		send.put("cid", SharedPreferencesUtils.getString(app, StaticString.config_userId, ""));
		send.put("user_token", SharedPreferencesUtils.getString(app, StaticString.config_userToken, ""));
		send.put("server_token", SharedPreferencesUtils.getString(app, StaticString.config_serverToken, ""));
		send.put("graduate_year", 2018);
		assertNotNull(MyPostThread.syncPost(StaticString.URL_RegisterInfo, send, true));
		assertEquals("2018", server.user("13800138001").get("graduate_year").getAsString());
	}

	/** The phone's media provider, which Android asks to scan a camera's output file. */
	static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// call answers with a file Uri for the path passed in arg, under EXTRA_STREAM; every
			// other method does nothing.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Reads the bitmap now shown in the photo view, which must be a BitmapDrawable or the cast
	 * fails.
	 */
	private static void assertScaled(Activity activity, int width, int height) {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_principalImage_registerInfo))
				.getDrawable();
		assertEquals(width, shown.getBitmap().getWidth());
		assertEquals(height, shown.getBitmap().getHeight());
	}

	/**
	 * Resets the seeded courier's password with an SMS code, then checks that the old password is
	 * refused and the new one reaches HomeActivity.
	 */
	@Test
	public void resetThePasswordThenOnlyTheNewOneLogsIn() {
		LoginActivity login = Host.launch(LoginActivity.class);
		tap(login, R.id.tv_forget_password);
		ForgetPasswordActivity reset = Host.follow(login, ForgetPasswordActivity.class);
		type(reset, R.id.et_mobile_forgetpassword, Host.MOBILE);
		tap(reset, R.id.tv_get_verrifycode_forgetpassword);
		type(reset, R.id.et_verrifycode_forgetpassword, server.smsCode(Host.MOBILE));
		type(reset, R.id.et_password_forgetpassword, "newpass");
		tap(reset, R.id.btn_resubmit_forgetpassword);
		assertEquals(StaticString.Str_successReset_resetPass, toast());
		// The reset screen closes itself on success.
		assertTrue(reset.isFinishing());

		login(Host.MOBILE, Host.PASSWORD);
		assertEquals("手机号或密码错误，请重新输入", toast());
		Host.follow(login(Host.MOBILE, "newpass"), HomeActivity.class);
	}
}
