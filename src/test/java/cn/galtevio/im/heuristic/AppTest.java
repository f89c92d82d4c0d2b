package cn.galtevio.im.heuristic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.take.LoginActivity;
import cn.galtevio.im.heuristic.take.MainActivity;
import cn.galtevio.im.heuristic.take.Mainpager;
import cn.galtevio.im.heuristic.take.Mainsplash;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.SplashActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lim.stub.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the job tests: the stand-in servers of stubs/ run in-process, and each screen is built
 * from the Intent the previous one started, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Servers servers;

	@Before
	public void setUpApp() throws Exception {
		if (servers == null) {
			servers = Servers.start();
		}
		// SystemInit keeps its context, preferences and connection in statics: start each test afresh
		org.jivesoftware.smack.tcp.XMPPTCPConnection old = SystemInit.getCurrentInstance();
		if (old != null) {
			old.disconnect();
		}
		for (String name : new String[] { "context", "pfService", "notice", "connection" }) {
			Field f = SystemInit.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("context") ? org.robolectric.RuntimeEnvironment.getApplication() : null);
		}
	}

	/** The screens a test built; after it they stop and are destroyed, as the system ends them, so their timers end. */
	private static final List<ActivityController<?>> built = new ArrayList<ActivityController<?>>();

	/**
	 * Lets the test's own background work post to its screens, then destroys them, so that what is posted later
	 * (a verification code's countdown) finds them detached and lays nothing out in the next test's start.
	 */
	@After
	public void quietApp() throws Exception {
		for (ActivityController<?> screen : built) {
			screen.pause().stop();
		}
		org.jivesoftware.smack.tcp.XMPPTCPConnection conn = SystemInit.getCurrentInstance();
		if (conn != null) {
			conn.disconnect();
		}
		waitForQuiet();
		for (ActivityController<?> screen : built) {
			screen.destroy();
		}
		built.clear();
		waitForQuiet();
	}

	/** Until no other thread works for the app and the main looper has nothing due (at most 10 s). */
	private static void waitForQuiet() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			boolean running = appThreadRunning();
			settle(100);
			if (!running && !appThreadRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/**
	 * Whether a thread other than this one is running the app's code (a request, a timer's task), an OkHttp call
	 * whose Retrofit callback will post to the main thread, or Smack handing a stanza to the app's listeners.
	 */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				String cls = frame.getClassName();
				if (cls.startsWith("cn.galtevio.") || cls.equals("okhttp3.RealCall$AsyncCall")
						|| cls.equals("org.jivesoftware.smack.AbstractXMPPConnection$ListenerNotification")) {
					return true;
				}
			}
		}
		return false;
	}

	private static long phoneSeq = System.currentTimeMillis() % 100000000L;

	/** A fresh phone number (the server keeps its users across tests). */
	protected static synchronized String newPhone() {
		return "139" + String.format("%08d", ++phoneSeq % 100000000L);
	}

	/** An account made on the servers as registration leaves it (profile by 1001, chat password). */
	protected static String createUser(String nickname, String password) {
		String phone = newPhone();
		com.alibaba.fastjson.JSONObject req = new com.alibaba.fastjson.JSONObject();
		req.put("transcode", 1001);
		req.put("username", phone);
		req.put("nickname", nickname);
		req.put("account", "qishi" + phone);
		String params = req.toJSONString();
		servers.http.requestData(params, cn.galtevio.im.heuristic.utils.ParamTools.getdigest(params));
		synchronized (servers.store) {
			servers.store.passwords.put(phone, password);
		}
		return phone;
	}

	/** From the launcher to the loading page: after the launch delay, through the guide on first use. */
	protected static Mainsplash launch() throws Exception {
		Activity launcher = start(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		if (shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName().equals(SplashActivity.class.getName())) {
			launcher = follow(launcher, SplashActivity.class);
			launcher.findViewById(R.id.btn_start).performClick();
		}
		return follow(launcher, Mainsplash.class);
	}

	/** From the launcher to the home screen through the login screen. */
	protected static Mainpager login(String phone, String password) throws Exception {
		LoginActivity login = follow(launch(), LoginActivity.class);
		((EditText) login.findViewById(R.id.et_usertel)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return follow(login, Mainpager.class);
	}

	/** With stored credentials the login screen wires 登录 only once its role panel is shown. */
	protected static void waitForRolePanel(final LoginActivity login) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.rl_role_choose).isShown();
			}
		});
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Lets background work post to the main looper for a while. */
	protected static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Builds the activity that the given one started last, waiting for it to be started. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(from).getNextStartedActivity();
				if (intent != null && intent.getComponent().getClassName().equals(expected.getName())) {
					next[0] = intent;
				}
				return next[0] != null;
			}
		});
		return start(expected, next[0]);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		built.add(screen);
		return screen.get();
	}

	/** Texts of the shown TextViews (buttons and fields included) under a view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (t.length() > 0) {
				out.add(t.toString());
			} else if (hint != null) {
				out.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}

	protected static <V extends View> V view(Activity activity, int id) {
		V v = activity.findViewById(id);
		assertNotNull(v);
		return v;
	}
}
