/*
 * Edits the current user's signature: the editor is filled from the autograph extra, and saving
 * posts transcode 2005 on a worker thread. On success, the profile that initUserInfo loaded is
 * updated in memory and the screen closes. Any other result sends a fixed failure text to the
 * handler, which shows it as a toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

/**
 * 
 * 修改个性签名
 *
 */
public class UpdateAutographActivity extends Activity {

	/**
	 * Written by initUserInfo's thread only when the lookup returns a profile, so it stays null
	 * until then.
	 */
	private UserInfoBean userInfo;
	private ProgressDialog dialog;

	/**
	 * Runs on the main thread; only -1 is acted on, by toasting the reason taken from the
	 * message's Bundle.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), reason,
						Toast.LENGTH_LONG).show();
				
				break ;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dialog = new ProgressDialog(this);
		setContentView(R.layout.activity_update_autograph);
		
		final String autograph = getIntent().getStringExtra("autograph");
		final EditText et_autograph = (EditText) findViewById(R.id.et_update_autograph);
		et_autograph.setText(autograph);

		TextView tv_autograph = (TextView) findViewById(R.id.tv_save_autograph);
		tv_autograph.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String newAutograph = et_autograph.getText().toString().trim();
				// Sends when the trimmed text differs from the original or is empty, so clearing
				// the field still sends an empty signature: an unchanged "hi" sends nothing, while
				// "" is sent.
				if(!(autograph.equals(newAutograph)) || newAutograph.equals("")) {
					
					new Thread(){
						public void run() {
							updateAutographInServer(newAutograph);
						}
					}.start();
				}
			}
		});

		// 加载用户的信息
		initUserInfo(SystemInit.getCurrentUsername());
	}
	
	//更新签名
	private void updateAutographInServer(String newAutograph) {
		String userName = SystemInit.getCurrentUsername();

		JSONObject paramvalues = new JSONObject();
		paramvalues.put("transcode", 2005);
		paramvalues.put("newAutograph", newAutograph);
		paramvalues.put("userName", userName);

		//发送数据
		String digest = ParamTools.getdigest(
				paramvalues.toJSONString());
		RequestParams rp = new RequestParams();
		rp.put("paramvalues",
				paramvalues.toJSONString());
		rp.put("digest", digest);
		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, rp);
		Log.i("UpdateAutographActivity", "updateAutographInServer Result:" + result);
		
		// A missing result field counts as failure, as does any value other than 1.
		if(result.get("result") != null
				&& result.getInteger("result") == 1) {
			if(userInfo != null) {
				userInfo.setAutograph(newAutograph);
			}
			finish();
		} else {
			//提示失败
			dialog.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = -1;
			Bundle bundle = new Bundle();
			// A fixed text is used here; the server's reason is not passed on.
			bundle.putString("reason", "更新失败");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		
	}

	public void back(View v) {
		finish();
	}
	
	//初始化用户基本信息
	private void initUserInfo(final String username) {
		new Thread() {
			public void run() {
				UserInfoBean loginInfo = UserPage.getUserInfoByUsername(username);
				if(loginInfo != null) {
					userInfo = (loginInfo);
				}
			}
		}.start();
		
	}

}
