/*
 * Start-up screen that sets up shared services, then either logs in with the saved account on a
 * worker thread or goes straight to the login screen. Every outcome arrives as a handler message
 * that opens the next screen and closes this one.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 加载页: 初始化系统, 有保存的登录状态时自动登录进入主页, 否则进入登录界面
 */
public class Mainsplash extends Activity {

	/**
	 * 0: 无保存的账号, -1: 登录失败, 1: 登录成功
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startActivity(new Intent(Mainsplash.this, Mainpager.class));
				break;
			// -1 shows the failure toast and then falls through to default, so it also opens the
			// login screen.
			case -1:
				Toast.makeText(getApplicationContext(), "自动登录失败，请重新登录", Toast.LENGTH_LONG).show();
			default:
				startActivity(new Intent(Mainsplash.this, LoginActivity.class));
				break;
			}
			// Finishes after any message, so the splash does not stay on the back stack.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainsplash);
		// Runs before the auto-login check, which reads settings through SystemInit.
		SystemInit.init(getApplicationContext());
		RetrofitTools.init(getApplicationContext());
		SystemInit.initFile();

		// Auto login needs both the saved flag and a non-empty current username; otherwise message
		// 0 sends the user to the login screen.
		if (SystemInit.getService().getBooleanValue("is_auto_login")
				&& StringUtils.isNotEmpty(SystemInit.getCurrentUsername())) {
			new Thread() {
				public void run() {
					SystemInit.doLogin(handler);
					XMPPTCPConnection conn = SystemInit.getCurrentInstance();
					// Only an authenticated connection posts 1 from this thread; doLogin is also
					// given the handler.
					if (conn != null && conn.isAuthenticated()) {
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(0);
		}
	}
}
