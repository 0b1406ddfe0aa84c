/*
 * Robolectric tests of which screen the app opens at start-up, for no session, a signed-in
 * session, a session with a stored server token the server never issued, and a back press during
 * the splash. Every test starts the stub server through Host first and has Host close everything
 * afterwards.
 */
package com.ixvonex.courier.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.Host;
import com.ixvonex.courier.R;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void server() {
		Host.server();
	}

	@After
	public void close() {
		Host.closeAll();
	}

	@Test
	public void withoutSessionTheLauncherOpensLogin() {
		LoginActivity login = Host.launch(LoginActivity.class);
		assertTrue(login.findViewById(R.id.btn_login_login).isShown());
	}

	@Test
	public void aVerifiedSessionOpensHome() {
		Host.signIn(Host.MOBILE, Host.PASSWORD);
		Host.launch(HomeActivity.class);
	}

	@Test
	public void tokensTheServerDoesNotKnowOpenLogin() {
		Host.signIn(Host.MOBILE, Host.PASSWORD);
		// The token is overwritten after a real sign-in, so the server meets a value it never gave
		// out.
		SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), StaticString.config_serverToken, "stale");
		Host.launch(LoginActivity.class);
	}

	@Test
	public void backDuringTheSplashOpensNothing() {
		SplashActivity splash = Host.open(SplashActivity.class, null).get();
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Three seconds give any delayed hand-off time to fire, so the null next activity shows
		// that back stopped it rather than that it had not run yet.
		Host.settle(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
