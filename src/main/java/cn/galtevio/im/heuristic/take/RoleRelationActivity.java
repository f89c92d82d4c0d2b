/*
 * Shows an organisation role described by the intent extras and lets the current user link to it.
 * Pressing the button submits the link on a worker thread. On success it drops the user's cached
 * profile; if the server says no role account exists yet, it also registers an XMPP account named
 * after the role id, using the password the server returned. Each outcome is reported as a toast
 * through the handler. sendToServer posts a signed JSON request and reports through the same
 * handler via msg.obj.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class RoleRelationActivity extends Activity {
	private ImageView iv_avatar;
	private TextView tv_name, iv_tv_region;
	private AvatarLoader avatarLoader;
	Button btn_sendmsg;
	/**
	 * Prompt dialog whose single button closes this page.
	 */
	private AlertDialog.Builder dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_role_relation);
		dialog = new AlertDialog.Builder(this);
		
		dialog.setTitle("提示");
		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// 回退到选择页面
				finish();
			}
		});

		avatarLoader = new AvatarLoader(this);
		btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_tv_region = (TextView) findViewById(R.id.tv_region);

		Intent intent = getIntent();
		final String rolename = intent.getStringExtra("rolename");
		// Used both in the link request and as the XMPP username when a new account is created.
		final String roleid = intent.getStringExtra("roleid");
		final String avatar = intent.getStringExtra("avatar");
		String introduce = intent.getStringExtra("introduce");
		tv_name.setText(rolename);
		iv_tv_region.setText(introduce);
		// A null or empty avatar extra loads nothing and leaves the default image.
		showUserAvatar(iv_avatar, avatar);

		btn_sendmsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 点击关联，向服务端提交关联申请
				Thread thread = new Thread() {
					public void run() {
						String username = SystemInit.getCurrentUsername();
						// Success means "result" is present and not "0": "1" or "2" count as
						// success, while a missing result or "0" counts as failure.
						JSONObject result = UserPage.addRoleUserInfo(username, roleid,1);

						if (result.get("result") != null
								&& !"0".equals(result.getString("result"))) {
							// Clears the cached profile so the next read picks up the new role
							// link.
							UserPage.removeUserCache(username);
							//如果有这条数据，说明用户在该端已经有xmpp的用户名密码
							if (result.get("isExist") != null
									&& !"0".equals(result.getString("isExist"))) {
								// A non-"0" isExist means credentials for the role already exist,
								// so only a success message is needed.
								Message msg = handler.obtainMessage();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putString("reason", "关联成功，重新登录可以选择机构角色");
								msg.setData(bundle);
								handler.sendMessage(msg);
								
							} else {
								//否则需为角色注册xmpp账号
								try {
									// Registers over the current session's connection through
									// Smack's AccountManager, with the role name as the "name"
									// attribute. Any exception, including a missing connection, is
									// reported as a failed link.
									XMPPTCPConnection connection = SystemInit.getCurrentInstance();
									Map<String, String> userAttributes = new HashMap<String, String>();
							 		userAttributes.put("name", rolename);
									AccountManager.getInstance(connection).createAccount(roleid, result.getString("rolePassword"), userAttributes);
									
									Message msg = handler.obtainMessage();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("reason", "关联成功，重新登录可以选择机构角色");
									msg.setData(bundle);
									handler.sendMessage(msg);
									
								} catch (Exception e) {
									e.printStackTrace();
									Message msg = handler.obtainMessage();
									msg.what = -1;
									Bundle bundle = new Bundle();
									bundle.putString("reason", "关联失败，请稍后重试");
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							}
						}else{
							Message msg = handler.obtainMessage();
							msg.what = -1;
							Bundle bundle = new Bundle();
							bundle.putString("reason", "关联失败,"+result.get("reason")
									);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}
				};
				thread.start();
			}

		});
	}


	// 更新头像初始化
	private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
					new AvatarLoader.ImageDownloadedCallBack() {

						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);
							}

						}
					});
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Both codes show the "reason" string from the message bundle, or msg.obj when the bundle has
	 * none, as a long toast.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			String reason = bundle.getString("reason");
			if (reason == null && msg.obj != null) reason = msg.obj.toString();
			
			switch(msg.what){
			case 1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	/**
	 * Sends the JSON string as "paramvalues", with a digest computed from the same string. Because
	 * it passes the server's reason in msg.obj instead of a bundle, the handler uses its obj
	 * fallback. A result of 1 maps to code 1, and anything else to -1.
	 */
	protected void sendToServer(final JSONObject dataObj) {
		RequestParams params = new RequestParams();
		params.put("paramvalues", dataObj.toJSONString());

		params.put("digest", ParamTools.getdigest(dataObj.toJSONString()));

		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("AddThemeActivity", "insertTopicToServer Result:"
				+ result);

		// The reply must contain an integer "result"; intValue is called on it directly.
		if (result.getInteger("result").intValue() == 1) {

			Message msg = new Message();
			msg.obj = result.getString("reason");
			msg.what = 1;
			handler.sendMessage(msg);

		} else {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = result.getString("reason");
			handler.sendMessage(msg);
		}

}
}
