/*
 * Shows the avatars of a list of users passed in the launching intent and sends one typed text to
 * each of them as separate chats. onCreate fills the avatar strip through showCheckImage and
 * showUserAvatar, and wires the send button only when the list has users. The click handler sends
 * to every user in list order and then posts a result code to the handler. On success the handler
 * opens Mainpager as the only activity of a new task; on failure it only shows a toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;

import java.util.ArrayList;

public class SendGroupMessageActivity extends Activity {
	private LinearLayout menuLinerLayout;//组成员头像列表
	private AvatarLoader avatarLoader;
	private ProgressDialog progressDialog;
	private EditText et_send_message;
	private TextView tv_send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		progressDialog = new ProgressDialog(this);
		avatarLoader = new AvatarLoader(this);
		et_send_message = (EditText) findViewById(R.id.et_send_message);
		tv_send = (TextView) findViewById(R.id.tv_send);
		menuLinerLayout=(LinearLayout)findViewById(R.id.linearLayoutMenu);
		Intent intent=getIntent();
		// A null or empty list leaves the avatar strip empty and the send button without a
		// listener, so tapping it does nothing.
		ArrayList<UserInfoBean> userList = (ArrayList<UserInfoBean>) intent.getSerializableExtra("userList");
		if(userList!=null && !userList.isEmpty()) {
			for(UserInfoBean userInfo : userList) {
				showCheckImage(userInfo);
			}
			tv_send.setOnClickListener(new View.OnClickListener() {//消息发送按钮

				@Override
				public void onClick(View v) {
					Message msg = new Message();
					try {
						final String content = et_send_message.getText().toString().trim();
						progressDialog.setMessage("消息发送中...");
						progressDialog.show();
						// The first exception stops the loop, so users earlier in the list have
						// already received the text when the failure toast appears.
						for(UserInfoBean userInfo : userList) {
							ChatFactory.getChat(userInfo.getUsername()).sendMessage(content);
						}
						progressDialog.dismiss();
						// The what codes 1 and -1 are the two cases the handler switches on, and
						// msg.obj carries the toast text for either case.
						msg.what = 1;
						msg.obj = "群发消息成功";
						handler.sendMessage(msg);
					} catch (Exception e1) {
						e1.printStackTrace();
						progressDialog.dismiss();
						msg.what = -1;
						msg.obj = "群发消息失败";
						handler.sendMessage(msg);
					}
				}
			});
		}
	}
	
	private void showCheckImage(UserInfoBean user) {
		// Each avatar cell is 108 by 108 pixels with weight 1 and a 6 pixel margin on every side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(108, 108, 1.0f);
		View v = LayoutInflater.from(SendGroupMessageActivity.this).inflate(R.layout.item_chatroom_header_item, null); 
		ImageView imageView = (ImageView) v.findViewById(R.id.iv_avatar);
		params.setMargins(6,6,6,6);
		showUserAvatar(imageView, user.getHttpico());
		v.setTag(user);
		menuLinerLayout.addView(v,params);
	}
	
	private void showUserAvatar(final ImageView iamgeView, String url_avatar) {
        // The tag is set before the empty check, so a late download callback for a different URL
        // no longer matches this view.
        iamgeView.setTag(url_avatar);
        if (url_avatar == null || url_avatar.equals("")) {
            return;
        }
        final Bitmap avatar = avatarLoader.loadImage(iamgeView, url_avatar,
                new AvatarLoader.ImageDownloadedCallBack() {

                    @Override
                    public void onImageDownloaded(ImageView imageView,
                            Bitmap bitmap) {
                        // This is a reference comparison: the bitmap is applied only if the view
                        // still holds this same String instance as its tag.
                        if (imageView.getTag() == url_avatar) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        if (avatar != null) {
            iamgeView.setImageBitmap(avatar);
        }
    }
	
	public void back(View view){
		finish();
	}
	
	//更新界面显示
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(SendGroupMessageActivity.this, msg.obj.toString(), 2000).show();
				Intent intent=new Intent(SendGroupMessageActivity.this,Mainpager.class);
				// CLEAR_TASK together with NEW_TASK clears the existing task, so pressing back
				// from Mainpager does not return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case -1:
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), ""+error, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
}
