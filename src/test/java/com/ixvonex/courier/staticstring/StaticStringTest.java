/*
 * Checks that StaticString.show turns a server result code into toast text, reading each message
 * back through Robolectric's ShadowToast. Known codes map to fixed messages, while 0 and -1 both
 * fall back to the unknown-error string.
 */
package com.ixvonex.courier.staticstring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaticStringTest {

	/**
	 * Shows the message for a code with the application context and returns the newest toast's
	 * text.
	 */
	private static String shown(int code) {
		StaticString.show(RuntimeEnvironment.getApplication(), code);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void serverCodesBecomeTheirMessages() {
		assertEquals(StaticString.Str_AuthExpire, shown(StaticString.code_AuthExpire));
		assertEquals("手机号或密码错误，请重新输入", shown(11));
		assertEquals("验证码非法", shown(40));
		assertEquals("账户余额不足", shown(50));
		assertEquals("账户不存在，请先注册", shown(60));
		assertEquals("账户已注册,请直接登陆", shown(70));
		assertEquals(StaticString.Str_UnknowError, shown(0));
		assertEquals(StaticString.Str_UnknowError, shown(-1));
	}
}
