/*
 * Shows a splash layout and, after a three-second delay, opens SplashActivity on a first launch or
 * Mainsplash otherwise, then finishes itself. The choice comes from the isFirstIn flag in the
 * private "firstlogin" preferences. It is read with a default of true, so the guide path is taken
 * until something stores false.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 启动页
 */
public class MainActivity extends Activity {
	private static final long SPLASH_DELAY_MILLIS = 3000;

	private static final String SHAREDPREFERENCES_NAME = "firstlogin";

	private static final int GO_HOME = 10000;

	private static final int GO_GUIDE = 20000;

	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
	}

	private void init() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		// Posted after the splash delay; the first launch goes to the guide, later launches go home.
		if (isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_GUIDE:
				goGuide();
				break;

			case GO_HOME:
				goHome();
				Log.i("message", "GO_HOME");
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void goHome() {
			startActivity(new Intent(MainActivity.this, Mainsplash.class));
			// Finishing removes the splash from the back stack, so Back on the next screen does
			// not return here.
			finish();
	}

	private void goGuide() {
			startActivity(new Intent(MainActivity.this, SplashActivity.class));
			finish();
	}

}
