/*
 * Registration screen. A phone number is checked against a pattern, a six-digit code is made on
 * the device and sent with the number to the data server, and a one-second timer counts down the
 * code's 60-second life in place of the button. Registering needs matching passwords, the same
 * code and number, and time left. A worker thread then checks the number with the server, adds the
 * user's profile and creates the chat account. Worker threads report back through the handler,
 * with failure reasons carried in a Bundle.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * 注册界面: 手机号, 短信验证码, 两次密码
 */
public class RegisterActivity extends Activity {

	private EditText et_usertel;
	private EditText et_password;
	private EditText et_rePassword;
	private EditText et_verCode;
	private Button btn_register;
	private Button btn_verCode;
	private TextView tv_verCode_time;
	/**
	 * Eleven digits with a leading 1; ten digits or a leading 2 fail.
	 */
	private String phoneMatch = "^1([0-9][0-9])\\d{8}$";
	/**
	 * The last code sent and the number it was sent to; registration is refused unless both match
	 * the input.
	 */
	private String currentVerCode;
	private String verCodeTel;
	/**
	 * Seconds left for the current code; set to 60 on each request and lowered by the timer.
	 */
	private int verCodeTime;
	private Timer codeTimer;
	private ProgressDialog dialog;

	/**
	 * Messages: -1 closes the dialog and shows a reason, 1 means registration is done, 2 means the
	 * code was sent and the countdown starts, 3 is a label tick, and 4 ends the countdown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), msg.getData().getString("reason"), Toast.LENGTH_LONG).show();
				break;
			case 1:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				finish();
				break;
			case 2:
				btn_verCode.setVisibility(View.INVISIBLE);
				tv_verCode_time.setVisibility(View.VISIBLE);
				codeTimer = new Timer();
				// Ticks every second on a timer thread, starting now; at zero or below it posts 4,
				// which restores the button and cancels the timer.
				codeTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (verCodeTime <= 0) {
							handler.sendEmptyMessage(4);
						}
						handler.sendEmptyMessage(3);
						verCodeTime--;
					}
				}, 0, 1000);
				break;
			case 3:
				tv_verCode_time.setText(verCodeTime + "秒");
				break;
			case 4:
				btn_verCode.setVisibility(View.VISIBLE);
				tv_verCode_time.setVisibility(View.INVISIBLE);
				codeTimer.cancel();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		dialog = new ProgressDialog(this);
		et_usertel = (EditText) findViewById(R.id.et_usertel);
		et_verCode = (EditText) findViewById(R.id.et_verCode);
		et_password = (EditText) findViewById(R.id.et_password);
		et_rePassword = (EditText) findViewById(R.id.et_rePassword);
		btn_verCode = (Button) findViewById(R.id.btn_verCode);
		btn_register = (Button) findViewById(R.id.btn_register);
		tv_verCode_time = (TextView) findViewById(R.id.tv_verCode_time);

		btn_verCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = et_usertel.getText().toString().trim();
				if (!username.matches(phoneMatch)) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				// Each of the six digits is drawn from 0 to 9, so codes range from 000000 to
				// 999999 with leading zeros kept.
				SecureRandom random = new SecureRandom();
				StringBuilder code = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					code.append(random.nextInt(10));
				}
				currentVerCode = code.toString();
				// Remembers which number the code belongs to, so changing the number field
				// afterwards makes the code fail.
				verCodeTel = username;
				verCodeTime = 60;
				//发送短信
				new Thread() {
					public void run() {
						JSONObject codeMsg = new JSONObject();
						codeMsg.put("transcode", 14000);
						codeMsg.put("username", username);
						codeMsg.put("verCode", currentVerCode);
						codeMsg.put("time", verCodeTime);
						JSONObject codeReply = RetrofitTools.dataTrans(codeMsg.toJSONString());
						// Success needs a non-null result equal to 1; anything else shows the
						// server's reason.
						if (codeReply.get("result") != null && codeReply.getInteger("result") == 1) {
							handler.sendEmptyMessage(2);
						} else {
							sendReason("获取失败:" + codeReply.getString("reason"));
						}
					}
				}.start();
			}
		});

		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = et_usertel.getText().toString().trim();
				String password = et_password.getText().toString().trim();
				String repasswd = et_rePassword.getText().toString().trim();
				String verCode = et_verCode.getText().toString().trim();
				if (!username.matches(phoneMatch)) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.isEmpty(password)) {
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!password.equals(repasswd)) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The code checks come before the time check, so a wrong code is reported as wrong
				// even after it has expired.
				if (currentVerCode == null || !currentVerCode.equals(verCode) || !username.equals(verCodeTel)) {
					Toast.makeText(getApplicationContext(), "验证码错误，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				if (verCodeTime <= 0) {
					Toast.makeText(getApplicationContext(), "验证码已超时，请重新获取", Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.setMessage("正在注册...");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
				register(username, password);
			}
		});
	}

	private void register(final String username, final String password) {
		new Thread() {
			public void run() {
				XMPPTCPConnection conn = null;
				try {
					JSONObject checkMsg = new JSONObject();
					checkMsg.put("transcode", 1000);
					checkMsg.put("username", username);
					JSONObject checkReply = RetrofitTools.dataTrans(checkMsg.toJSONString());
					// transcode 1000 checks the number with the data server; any result other than
					// 1 stops before anything is created.
					if (checkReply.getInteger("result") != 1) {
						sendReason("注册失败，" + checkReply.getString("reason"));
						return;
					}
					UserInfoBean bean = new UserInfoBean();
					bean.setUsername(username);
					bean.setNickname(username);
					// The profile is added with the phone number as both username and nickname
					// before the chat account exists.
					JSONObject addReply = UserPage.addExUserInfo(bean);
					if (addReply.getInteger("result") != 1) {
						sendReason("注册失败，" + addReply.getString("reason"));
						return;
					}
					// 通过管理员连接注册聊天账号, 之后换新连接供登录使用
					SystemInit.loginAdminAdder("adduser", "<ADMIN_PASSWORD>");
					// createAccount runs on the connection opened by the admin login; that
					// connection is then dropped and a new one is opened for the user's own login.
					conn = SystemInit.getCurrentInstance();
					// Lets the account manager create accounts on a connection it does not treat
					// as secure.
					AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", username);
					AccountManager.getInstance(conn).createAccount(username, password, map);
					conn.disconnect();
					SystemInit.getNewConnection();
					// Saves the new username and password as the current user only after the
					// account exists.
					SystemInit.getService().setCurrentUser(username, password);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the admin connection, if it was opened, is dropped and a new one
					// opened, so later logins do not run on the admin session.
					if (conn != null) {
						conn.disconnect();
						try {
							SystemInit.getNewConnection();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					sendReason("注册失败，" + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Posts -1 with the text under the key reason, which is the form the handler's -1 case reads.
	 */
	private void sendReason(String reason) {
		Message msg = handler.obtainMessage();
		msg.what = -1;
		Bundle data = new Bundle();
		data.putString("reason", reason);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void back(View v) {
		finish();
	}
}
