/*
 * First-run guide: the start button records that the guide has been seen, then opens the start-up
 * screen and closes this one.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * 首次使用的引导页, 进入后不再显示
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before Mainsplash starts.
				SharedPreferences.Editor editor = getSharedPreferences("firstlogin", MODE_PRIVATE).edit();
				editor.putBoolean("isFirstIn", false);
				editor.commit();
				startActivity(new Intent(SplashActivity.this, Mainsplash.class));
				finish();
			}
		});
	}
}
