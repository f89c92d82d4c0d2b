/*
 * Lets the user change their account password. On save, three checks run in order: the old
 * password typed in must equal the one SystemInit holds, the new password must be non-empty, and
 * the confirmation must match. The first check that fails is shown in red in the message view.
 * When all pass, a worker thread changes the password through Smack's AccountManager on the
 * current connection, stores it locally and logs in again with it. It then posts a success toast
 * and closes; any exception posts a failure toast instead.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class UpdatePasswdActivity extends Activity {
	/***
	 * Android提供了Handler和Looper来满足线程间的通信。 Handler先进先出原则。 Looper：一个线程可以产生一个Looper对象，
	 * 由它来管理此线程里的MessageQueue（消息队列）。 Handler：你可以构造Handler对象来与Looper沟通，以便push新消息到MessageQueue里；
	 * 或者接收Looper从Message Queue取出)所送来的消息。
	 */
	// 主线程绑定消息循环
	Handler handler = new Handler() {
		// Both codes show the text under "reason" as a short toast; any other what value is
		// ignored.
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private EditText et_passwd_old;
	private EditText et_passwd_new;
	private EditText et_passwd_new_com;
	private TextView tv_update_msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_passwd);
		this.et_passwd_old = (EditText) findViewById(R.id.et_passwd);
		this.et_passwd_new = (EditText) findViewById(R.id.et_new_passwd);
		this.et_passwd_new_com = (EditText) findViewById(R.id.et_new_passwd_com);
		this.tv_update_msg = (TextView) findViewById(R.id.tv_update_msg);
		TextView tv_save_passwd = (TextView) findViewById(R.id.tv_save_passwd);
		tv_save_passwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Read on every click, so the check always uses the password currently held by
				// SystemInit.
				final String ps_old = SystemInit.getCurrentPassword();
				String ps_old2 = UpdatePasswdActivity.this.et_passwd_old.getText().toString().trim();
				final String ps_new = UpdatePasswdActivity.this.et_passwd_new.getText().toString().trim();
				String ps_new_comfirm = UpdatePasswdActivity.this.et_passwd_new_com.getText().toString().trim();
				// A null stored password fails the same way as a wrong entry, so no server call is
				// made.
				if (ps_old == null || !ps_old.equals(ps_old2)) {
					UpdatePasswdActivity.this.tv_update_msg.setTextColor(Color.RED);
					UpdatePasswdActivity.this.tv_update_msg.setText("更新失败: 密码输入错误");
					return;
				} else if (StringUtils.isEmpty(ps_new)) {
					UpdatePasswdActivity.this.tv_update_msg.setTextColor(Color.RED);
					UpdatePasswdActivity.this.tv_update_msg.setText("更新失败: 请输入新密码");
					return;
				} else if (!ps_new.equals(ps_new_comfirm)) {
					UpdatePasswdActivity.this.tv_update_msg.setTextColor(Color.RED);
					UpdatePasswdActivity.this.tv_update_msg.setText("更新失败: 两次输入的新密码不同");
					return;
				} else {
					new Thread() {
						public void run() {
							try {
								// Order matters: the server password changes first, then the
								// stored password, then reLogin uses the new value. If
								// changePassword throws, neither local step runs.
								AccountManager.getInstance(SystemInit.getCurrentInstance()).changePassword(ps_new);
								SystemInit.getService().setCurrentPassword(ps_new);
								SystemInit.reLogin(SystemInit.getCurrentUsername(), ps_new);
								Message msg = UpdatePasswdActivity.this.handler.obtainMessage();
								msg.what = 1;
								Bundle data = new Bundle();
								data.putString("reason", "密码更新成功");
								msg.setData(data);
								UpdatePasswdActivity.this.handler.sendMessage(msg);
								// Called on the worker thread after the success message is queued;
								// the toast uses the application context, so it can still appear
								// once the activity is gone.
								finish();
							} catch (Exception e) {
								e.printStackTrace();
								Message msg2 = UpdatePasswdActivity.this.handler.obtainMessage();
								msg2.what = -1;
								Bundle data2 = new Bundle();
								data2.putString("reason", "密码更新失败");
								msg2.setData(data2);
								UpdatePasswdActivity.this.handler.sendMessage(msg2);
							}
						}
					}.start();
				}
			}
		});

	}

	public void back(View v) {
		finish();
	}

}
