package cn.galtevio.im.heuristic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.galtevio.im.heuristic.take.LoginActivity;
import cn.galtevio.im.heuristic.take.MainActivity;
import cn.galtevio.im.heuristic.take.Mainpager;
import cn.galtevio.im.heuristic.take.Mainsplash;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.SplashActivity;

import java.time.Duration;

import org.junit.Test;

/**
 * The README's start command: the stand-in servers on loopback and the launcher activity under
 * Robolectric. Prints each screen reached and the texts it shows. With -Dlogin=true it makes an
 * account on the stand-in, logs in through the login screen and shows the home screen.
 */
public class StartApp extends AppTest {

	@Test
	public void run() throws Exception {
		Activity screen = show(start(MainActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen = show(follow(screen, SplashActivity.class));
		screen.findViewById(R.id.btn_start).performClick();
		screen = show(follow(screen, Mainsplash.class));
		screen = show(follow(screen, LoginActivity.class));
		if (Boolean.getBoolean("login")) {
			String phone = createUser("演示用户", "123456");
			System.out.println("== account " + phone + " / 123456 made on the stand-in; logging in");
			screen = login(phone, "123456");
			settle(3000);
			show(screen);
		}
	}

	private static Activity show(Activity screen) {
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		System.out.println("   texts: " + texts(screen.getWindow().getDecorView()));
		return screen;
	}
}
