/*
 * Shows the installed version name and checks in the background whether the server offers a newer
 * one. When an update exists, the handler appends a coloured marker to the version text and
 * reveals a button that starts UpdateManager's update check. The update manager is created before
 * the thread starts, so the thread and the later click both use the same instance.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.utils.UpdateManager;

public class VersionActivity extends Activity {

	private Button btn_checkVersion;
	private TextView tv_version_code;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		initView();
	}

	private void initView() {
		btn_checkVersion = (Button) findViewById(R.id.btn_checkVersion);
		tv_version_code = (TextView) findViewById(R.id.tv_version_code);
		String version = UpdateManager.getVersionName(getApplicationContext());
		tv_version_code.setText("版本：" + version);
		// Must be assigned before the thread below starts, because both the thread and the button
		// click dereference um.
		um = new UpdateManager(VersionActivity.this);
		new Thread() {
			public void run() {
				// Fetches the server version and compares it on the background thread; only a
				// positive result posts message 1, so nothing changes when no update exists.
				if (um.isUpdate(UpdateManager.getServerVersion())) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data;
			String result;
			switch (msg.what) {
			case 1:
				// The two leading spaces separate the marker from the version text already shown.
				SpannableStringBuilder builder = new SpannableStringBuilder(
						"  可更新");
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color
						.rgb(215, 184, 126));
				// Range 2 to 5 colours only the three characters after the two spaces, since the
				// whole string is five characters long.
				builder.setSpan(redSpan, 2, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_version_code.append(builder);
				// The button stays hidden until an update is known, and its listener is attached
				// only at that point.
				btn_checkVersion.setVisibility(View.VISIBLE);
				btn_checkVersion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						um.checkUpdate();
					}
				});
				break;
			case -1:
				data = msg.getData();
				result = data.getString("reason");
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	};
	private UpdateManager um;

	public void back(View view) {
		finish();
	}

}
