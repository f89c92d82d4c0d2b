/*
 * Edits the current user's account name: the screen shows the account passed in as an extra, and
 * saving posts transcode 2002 on a worker thread. On success, the profile that initUserInfo loaded
 * in the background gets the new account and the screen closes. On failure, the server's reason is
 * sent to the handler and shown as a toast.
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
 * 更改账号
 *
 */
public class UpdateAccountActivity extends Activity {

    /**
     * Only -1 is acted on; the reason comes from the message's Bundle, and appending "" turns a
     * missing reason into the text "null".
     */
    Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), reason + "",
						Toast.LENGTH_LONG).show();
				break ;
			default:
				break;
			}
		};
	};
    
    /**
     * Filled by initUserInfo's thread; it stays null until that lookup finishes, so a quick save
     * skips the in-memory update.
     */
    private UserInfoBean userInfo;
    private ProgressDialog dialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_account);

		dialog = new ProgressDialog(this);
		
		final String account = getIntent().getStringExtra("account");
		final EditText et_update_account = (EditText) findViewById(R.id.et_update_account);
		et_update_account.setText(account);

		TextView tv_save_account = (TextView) findViewById(R.id.tv_save_account);
		
		
		tv_save_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String newAccount = et_update_account.getText().toString().trim();
				// Sends only a non-empty value that differs from the original: an unchanged "bob"
				// or a blank field does nothing.
				if(!(account.equals(newAccount)) && !newAccount.equals("")) {
					new Thread(){
						public void run() {
							updateAccountInServer(newAccount);
						}
					}.start();
				}
				
			}
			
		});

		// 加载用户的信息
		initUserInfo(SystemInit.getCurrentUsername());
	}
	
	//更新账号
	private void updateAccountInServer(String newAccount) {
		String userName = SystemInit.getCurrentUsername();

		JSONObject paramvalues = new JSONObject();
		paramvalues.put("transcode", 2002);
		paramvalues.put("newAccount", newAccount);
		paramvalues.put("userName", userName);

		//发送数据
		String digest = ParamTools.getdigest(
				paramvalues.toJSONString());
		RequestParams rp = new RequestParams();
		rp.put("paramvalues",
				paramvalues.toJSONString());
		rp.put("digest", digest);
		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, rp);
		Log.i("UpdateAccountActivity", "updateAccountInServer Result:" + result);
		
		// A missing result field counts as failure, as does any value other than 1.
		if(result.get("result") != null
				&& result.getInteger("result") == 1) {
			if(userInfo != null) {
				userInfo.setAccount(newAccount);
			}
			finish();
		} else {
			//提示失败
			dialog.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = -1;
			Bundle bundle = new Bundle();
			// The server's own reason text is forwarded to the toast.
			bundle.putString("reason", result.getString("reason"));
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
				userInfo = (loginInfo);
			}
		}.start();
		
	}
}
