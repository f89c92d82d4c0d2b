/*
 * Lets the user pick a sex from a radio group, preselected from the "sex" extra, and saves a
 * changed choice to the server. The click on the save view starts a background thread that posts
 * the new value and updates the cached user record. The thread reports back through the handler,
 * which runs on the main thread: on success it sets result code UPDATE_SEX and finishes, and on
 * failure it shows a toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;

public class UpdateSexActivity extends Activity {

	private ProgressDialog dialog;

	/**
	 * Result code returned to the caller so it can tell that the sex was changed here.
	 */
	private static final int UPDATE_SEX = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_sex);
		dialog = new ProgressDialog(this);

		Intent intent = getIntent();
		final String sex = intent.getStringExtra("sex");
		final RadioGroup rg_sexGroup = (RadioGroup) findViewById(R.id.rg_sexGroup);

		// Only the second child (index 1) is compared with the passed value and checked
		// explicitly; any other value leaves the layout's default selection.
		RadioButton rb_man = (RadioButton) rg_sexGroup.getChildAt(1);
		rb_man.getText().toString();
		if (StringUtils.isNotEmpty(sex)
				&& sex.equals(rb_man.getText().toString())) {
			rg_sexGroup.check(rb_man.getId());
		}
		final TextView tv_save_sex = (TextView) findViewById(R.id.tv_save_sex);
		tv_save_sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label text of the checked button is the value sent to the server and
				// compared with the original extra.
				final String newSex = ((RadioButton) rg_sexGroup
						.findViewById(rg_sexGroup.getCheckedRadioButtonId()))
						.getText().toString().trim();
				// Nothing to save when the selection is unchanged
				if (newSex.equals(sex) && !newSex.equals("")) {
				} else {
					// The server call blocks, so it runs off the main thread; results come back
					// only through the handler.
					new Thread() {
						@Override
						public void run() {
							updateSexInServer(newSex);
						}
					}.start();
				}
			}
		});
	}

	private void updateSexInServer(final String newSex) {
		String userName = SystemInit.getCurrentUsername();
		JSONObject params = new JSONObject();
		params.put("transcode", 2003);
		params.put("newSex", newSex);
		params.put("userName", userName);
		// Blocks until the server replies; its JSON "result" field decides between the success and
		// failure paths below.
		JSONObject response = RetrofitTools.dataTrans(params.toJSONString());
		Log.i("UpdateSexActivity", "updateSexInServer Result:" + response);
		// Cached user record, fetched before the result check and updated in place only on
		// success.
		UserInfoBean user = UserPage.getUserInfoByUsername(userName);
		if (response.getInteger("result") == 1) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			// The stored code is 1 when the new text equals this literal label, and 2 for any
			// other text.
			if ("男".equals(newSex)) {
				user.setSex(1);
			} else {
				user.setSex(2);
			}
			handler.sendMessage(msg);
		} else {
			// On failure the reason "更新失败" travels in the message bundle, and the handler shows it
			// as a toast.
			dialog.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = -1;
			Bundle data = new Bundle();
			data.putString("reason", "更新失败");
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views and finish the activity.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			// Only failure messages carry a bundle; for success, reason is null and unused.
			String reason = data.getString("reason");
			switch (msg.what) {
			case 1:
				UpdateSexActivity.this.setResult(UPDATE_SEX);
				UpdateSexActivity.this.finish();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), reason,
						Toast.LENGTH_LONG).show();
			default:
				break;
			}
		};
	};

	public void back(View view) {
		finish();
	}
}
