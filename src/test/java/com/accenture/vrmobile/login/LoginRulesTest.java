/*
 * Exercises two rules directly. The first is BaseAuth's private login-response parser, called
 * through reflection. The second is VRMobileUtils.getErrorMessage's mapping from HTTP status to a
 * string resource. parse returns the parser's result together with the timeoutSeconds field it
 * sets as a side effect, so one call checks both.
 */
package com.accenture.vrmobile.login;

import android.content.Context;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.auth.BaseAuth;
import com.accenture.vrmobile.util.VRMobileUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under login: reading the base login response, and the error text by HTTP status. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	/** Runs BaseAuth's parsing of a login response body; returns the user name and the idle timeout in seconds. */
	private static Object[] parse(String body) throws Exception {
		// A new BaseAuth for each parse, so timeoutSeconds starts at its default of 1500 seconds
		// every time.
		BaseAuth auth = new BaseAuth();
		// setAccessible is needed because the method and field are private; exceptions thrown
		// inside arrive wrapped in InvocationTargetException.
		Method parse = BaseAuth.class.getDeclaredMethod("parseLoginResponse", String.class);
		parse.setAccessible(true);
		Object name = parse.invoke(auth, body);
		Field timeout = BaseAuth.class.getDeclaredField("timeoutSeconds");
		timeout.setAccessible(true);
		return new Object[] { name, timeout.get(auth) };
	}

	@Test
	public void loginResponseGivesTheUnescapedUserNameAndTheTimeoutInMinutes() throws Exception {
		// HTML entities in the name are unescaped: &amp; becomes & and &ouml; becomes ö.
		assertEquals("Liisa & Körhonen", parse("teematimeout=2\nUSER_NAME=Liisa &amp; K&ouml;rhonen\n")[0]);
		// Spaces around = and the value are trimmed and \r\n line ends are accepted; 2 minutes
		// times 60 gives 120 seconds.
		assertEquals(120, parse("teematimeout = 2 \r\nUSER_NAME=Liisa")[1]);
		// a timeout after the user name is not read: the 25-minute default stays
		assertEquals(1500, parse(" USER_NAME=Matti Virtanen\nteematimeout=2")[1]);
		// no usable name line: no user name
		assertNull(parse("teematimeout=30\nUSER_NAME=a=b\n")[0]);
		// An empty body gives no name and throws nothing.
		assertNull(parse("")[0]);
		try {
			parse("teematimeout=soon\nUSER_NAME=Matti");
			fail("a non-numeric timeout fails the login");
		} catch (InvocationTargetException e) {
			// A non-numeric timeout is not replaced by the default; the NumberFormatException
			// escapes the parser.
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void errorTextByStatus() {
		Context context = RuntimeEnvironment.getApplication();
		// 404 maps to the login error text and 500 to the internal-error text; 0, 401 and 503 all
		// fall through to the general server error.
		assertEquals(context.getString(R.string.loginpopup_errortext), VRMobileUtils.getErrorMessage(context, 404));
		assertEquals(context.getString(R.string.http_internal_server_error), VRMobileUtils.getErrorMessage(context, 500));
		String general = context.getString(R.string.http_general_server_error);
		assertEquals(general, VRMobileUtils.getErrorMessage(context, 0));
		assertEquals(general, VRMobileUtils.getErrorMessage(context, 401));
		assertEquals(general, VRMobileUtils.getErrorMessage(context, 503));
	}
}
