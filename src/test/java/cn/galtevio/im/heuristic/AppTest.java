package cn.galtevio.im.heuristic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lim.stub.Servers;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		for (String name : new String[] { "context", "pfService", "notice", "connection" }) {
			Field f = SystemInit.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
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
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Texts of the shown TextViews (buttons and fields included) under a view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			out.add(t.length() > 0 ? t.toString() : "[" + String.valueOf(((TextView) view).getHint()) + "]");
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
