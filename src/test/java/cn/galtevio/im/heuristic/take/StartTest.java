package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.galtevio.im.heuristic.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherReachesLoginScreen() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		Mainsplash splash = follow(main, Mainsplash.class);
		LoginActivity login = follow(splash, LoginActivity.class);
		assertEquals(View.VISIBLE, view(login, R.id.et_usertel).getVisibility());
		assertEquals(View.VISIBLE, view(login, R.id.et_password).getVisibility());
		assertTrue(view(login, R.id.btn_login).isShown());
	}
}
