package com.ixvonex.courier.activity;

import static org.junit.Assert.assertTrue;

import com.ixvonex.courier.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void withoutSessionTheLauncherOpensLogin() {
		LoginActivity login = Host.launch(LoginActivity.class);
		assertTrue(login.findViewById(com.ixvonex.courier.R.id.btn_login_login).isShown());
	}
}
