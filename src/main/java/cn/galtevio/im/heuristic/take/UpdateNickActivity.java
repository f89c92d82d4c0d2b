/*
 * Lets the user change their nickname. The current nickname arrives as the "nickName" intent extra
 * and fills the edit field, and a background thread loads the user's info object into userInfo. On
 * save, a worker thread sends the new nickname to the data server as JSON with a digest. On
 * success, the loaded userInfo, if present, takes the returned nickname and the screen closes. On
 * failure, a message goes to the handler, which shows a toast on the thread that created the
 * activity.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

public class UpdateNickActivity extends Activity {
	private UserInfoBean userInfo;// 从服务器获得的个人信息对象
	/***
	 * Android提供了Handler和Looper来满足线程间的通信。 Handler先进先出原则。 Looper：一个线程可以产生一个Looper对象，
	 * 由它来管理此线程里的MessageQueue（消息队列）。 Handler：你可以构造Handler对象来与Looper沟通，以便push新消息到MessageQueue里；
	 * 或者接收Looper从Message Queue取出)所送来的消息。
	 */
	Handler handler = new Handler() {// 主线程绑定消息的循环
		// Runs on the thread that created the activity, so worker threads show toasts through it;
		// only what == -1 shows anything.
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_nickname);
		final String nickName = getIntent().getStringExtra("nickName");
		final EditText et_nick = (EditText) findViewById(R.id.et_update_nickName);
		et_nick.setText(nickName);
		TextView tv_save_nick = (TextView) findViewById(R.id.tv_save_nickName);// 保存昵称

		tv_save_nick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newNick = et_nick.getText().toString().trim();
				// The request is skipped when the trimmed text is empty or unchanged; equals is
				// called on nickName, so the extra must be present.
				if (!nickName.equals(newNick) && !newNick.equals("")) {
					// HttpUtils.synchttp blocks, so the request runs off the UI thread.
					new Thread() {
						public void run() {
							updateNickNameInServer(newNick);
						}
					}.start();
				}
			}
		});

		// Runs in the background; until it finishes userInfo stays null, and a successful save
		// then only changes the server copy.
		initUserInfo(SystemInit.getCurrentUsername());

	}

	/**
	 * 更新服务器上昵称信息
	 * 
	 * @param newNickName
	 */
	private void updateNickNameInServer(String newNickName) {
		String userName = SystemInit.getCurrentUsername();// xxxx@xxx.xxx.xx(带域名);
		JSONObject json = new JSONObject();
		json.put("transcode", 2001);
		json.put("newNickName", newNickName);
		json.put("userName", userName);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		RequestParams params = new RequestParams();
		params.put("paramvalues", json.toJSONString());
		params.put("digest", sign);
		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("UpdateNickActivity", "updateNickNameInServer Result:" + result);
		// Only result == 1 counts as success; a missing or different value falls through to the
		// failure toast.
		if (result.get("result") != null && result.getInteger("result") == 1) {
			JSONObject nickjson = result.getJSONObject("data");
			UserInfoBean newuserInfo = new UserInfoBean();
			// Only the nickname is taken from the parsed bean and copied into the shared userInfo.
			newuserInfo = JSON.toJavaObject(nickjson, UserInfoBean.class);
			if (userInfo != null) {
				userInfo.setNickname(newuserInfo.getNickname());
			}
			finish();
		} else {
			// This method runs on a worker thread, so the failure toast is passed to the handler
			// as what = -1 with the text under "reason".
			Message msg = handler.obtainMessage();
			msg.what = -1;
			Bundle data = new Bundle();
			data.putString("reason", "更新失败");
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 启动新线程获取手机用户信息(userinfo)
	 * 
	 * @param username
	 */
	private void initUserInfo(final String username) {
		new Thread() {
			public void run() {
				// Written on this worker thread and read later by updateNickNameInServer on
				// another one.
				userInfo = UserPage.getUserInfoByUsername(username);
			}
		}.start();
	}

}
