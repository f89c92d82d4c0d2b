/*
 * Drives the app's sign-in paths end to end, using helpers and the servers object inherited from
 * AppTest. A seeded user logs in to the home pager. A first launch goes through the guide while a
 * second skips it. A wrong password leaves the login screen with an error toast. A new number
 * registers with the code the server recorded and then logs in. Each test reaches the next screen
 * by following the intent the current activity started, so the steps must run in screen order.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTest {

	@Test
	public void logInReachesHome() throws Exception {
		String phone = createUser("Alice", "pw1");
		Mainpager home = login(phone, "pw1");
		assertTrue(SystemInit.getCurrentInstance().isAuthenticated());
		assertEquals(phone, SystemInit.getCurrentUsername());
		assertTrue(texts(home.getWindow().getDecorView()).contains("首页"));
	}

	@Test
	public void guideShowsOnFirstLaunchOnly() throws Exception {
		MainActivity first = start(MainActivity.class, null);
		// Advances the main looper's clock by three seconds, so that any delayed hand-off from
		// MainActivity has run before its started activity is followed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		follow(first, SplashActivity.class).findViewById(R.id.btn_start).performClick();
		MainActivity second = start(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The guide's start button was pressed on the first launch, so a fresh MainActivity now
		// starts Mainsplash and not SplashActivity.
		assertEquals(Mainsplash.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		String phone = createUser("Bob", "right");
		final LoginActivity login = follow(launch(), LoginActivity.class);
		assertTrue(login.findViewById(R.id.et_usertel).isShown());
		((EditText) login.findViewById(R.id.et_usertel)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "登录失败，帐号或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void registerThenLogIn() throws Exception {
		final String phone = newPhone();
		LoginActivity login = follow(launch(), LoginActivity.class);
		login.findViewById(R.id.tv_register).performClick();
		RegisterActivity register = follow(login, RegisterActivity.class);
		((EditText) register.findViewById(R.id.et_usertel)).setText(phone);
		register.findViewById(R.id.btn_verCode).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The code is only readable once the server has stored it, so the store is polled
				// before the field is filled in.
				return servers.store.smsCodes.containsKey(phone);
			}
		});
		((EditText) register.findViewById(R.id.et_verCode)).setText(servers.store.smsCodes.get(phone).getString("verCode"));
		((EditText) register.findViewById(R.id.et_password)).setText("secret");
		((EditText) register.findViewById(R.id.et_rePassword)).setText("secret");
		register.findViewById(R.id.btn_register).performClick();
		LoginActivity back = follow(register, LoginActivity.class);
		assertEquals(phone, ((EditText) back.findViewById(R.id.et_usertel)).getText().toString());
		assertEquals("secret", servers.store.passwords.get(phone));
		waitForRolePanel(back);
		back.findViewById(R.id.btn_login).performClick();
		follow(back, Mainpager.class);
		assertEquals(phone, SystemInit.getCurrentInstance().getUser().split("@")[0]);
	}
}
