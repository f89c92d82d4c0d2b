/*
 * Screen for relaying or replying to a topic: it reads the card id, replied topic id, user name
 * and entry point from the launching intent, fetches the card on a worker thread with transcode
 * 3010, and shows its title, image and text through the handler. Pressing publish builds a new
 * UserTopic with its linked Topic, then a worker thread works out who may see it and posts it with
 * transcode 3001. The handler turns the server reply into a toast, plus a result and finish on
 * success. Visibility choices from WhoCanSeeActivity arrive in onActivityResult and are kept in
 * static fields, so they outlive this activity instance and carry into the next relay.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.Topic;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserTopic;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * @function 回复或转发
 *
 */
public class ReplyTopicActivity extends Activity{



	// 分享给好友，关注我，陌生人 静态常量设计
	static public String FRIEND_TYPE = "";
	/**
	 * Semicolon-separated user names chosen in WhoCanSeeActivity, set only when moreFlag is 1 or
	 * 2.
	 */
	static public String FRIEND_USER_LIST = "";
	private EditText relay_topic_reason;
	private ImageView relay_topic_img;
	private TextView relay_topic_content;
	private TextView relay_topic_publish;
	private TextView relay_topi_title;
	private ImageView relay_topic_x;
	private ImageLoader imageLoader;
	private CheckBox cb_friend;
	private CheckBox cb_fans;
	public static int moreFlag = 0; // 1:排除指定好友 2:指定好友可见 3:只对自己可见 4:所有人可见
	/**
	 * When true, getShareUsers ignores the two checkboxes and uses moreFlag instead.
	 */
	public static boolean isSelectMore = false;
	
	/**
	 * 0 when relayed from the main page; any other value makes the handler return the result to
	 * the caller with setResult.
	 */
	private int isRoomTopic;

	private UserCardBean card = new UserCardBean(); // 指定的卡片实体内容
	/**
	 * Runs on the main thread; what 1 shows the fetched card, 2 reports a successful relay and
	 * closes, -1 shows the failure text in msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				relay_topi_title.setText(msg.getData().getString("cardtitle"));
				showTopicImage(relay_topic_img, msg.getData().getString("img_urls"), 100, 100);
				relay_topic_content.setText(msg.getData().getString("cardText"));
			}
			if(msg.what==2){
				/**
				 * 回到转发界面
				 */
				Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT).show();
				
				/***
				 * 当转发操作完成后会调用到这,告诉FragmentTopic转发成功，需要给刷新一下
				 */
				Intent data=new Intent();
				data.putExtra("isAdded", true);
				if(isRoomTopic==0){     //主页中进行转发
					data.putExtra("isAdded", true);
					FragmentTopic fTopic=new FragmentTopic();
					// The listener comes from a FragmentTopic lookup and may be null, in which
					// case nothing is notified but the activity still finishes.
					MyActivityResult activityResult = fTopic.getActivityResult(null);
					if (activityResult != null)
						activityResult.onActivityResult(0, 0, data);
				}else
					ReplyTopicActivity.this.setResult(RELAY_REQUEST, data);
						
				ReplyTopicActivity.this.finish();
			}
			if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG).show();
			}
		};
	};
	private String cid;
	private String utid;
	private String username;
	private Topic topic;

	public static final int MORE_USER_REQUEST = 4;
	/**
	 * Used here as a result code, not as a request code.
	 */
	public static int RELAY_REQUEST=5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_topic);
		imageLoader = new ImageLoader(this);
		// 查找主要控件
		relay_topic_publish = (TextView) findViewById(R.id.relay_topic_publish);
		relay_topic_reason = (EditText) findViewById(R.id.relay_topic_reason);
		relay_topic_img = (ImageView) findViewById(R.id.relay_topic_img);
		relay_topic_content = (TextView) findViewById(R.id.relay_topic_content);
		
		relay_topic_x = (ImageView) findViewById(R.id.relay_topic_x);
		cb_friend = (CheckBox) findViewById(R.id.cb_friend);
		cb_fans = (CheckBox) findViewById(R.id.cb_fans);
		relay_topi_title = (TextView) findViewById(R.id.relay_topi_title);
		relay_topic_x.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				relay_topic_reason.setText("");
			}
		});

		relay_topic_publish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				insertTopicToServer();
			}
		});

		Intent intent = this.getIntent();
		cid = intent.getStringExtra("cid"); // 这里要看下传过来的是卡片还是主题
		// May be null; it is still put into the 3001 request as is.
		utid = intent.getStringExtra("utid"); // 转发或回复的那个主题（注意，utid可能是空）
		isRoomTopic=intent.getIntExtra("isRoomTopic", 0);
		username=intent.getStringExtra("username");
		topic=(Topic) intent.getSerializableExtra("obj");
		// Starts the card fetch at once; the views fill in later when message 1 arrives.
		handleCardMessage(cid);

	}

	/**
	 * 往服务器端写一个转发或回复主题
	 */
	protected void insertTopicToServer() {
		// 完整的主题对象
		final UserTopic userTopic = new UserTopic();
		// The UserTopic and its Topic each get their own random UUID, and tid ties the first to
		// the second.
		userTopic.setId(UUID.randomUUID().toString());
		userTopic.setUsername(username);
		userTopic.setShareTime(new Date().getTime());// 相对于当前精确到毫秒的
		// 关联主题对象
		Topic topic = new Topic();
		userTopic.setTopic(topic);
		topic.setId(UUID.randomUUID().toString());
		userTopic.setTid(topic.getId());
		topic.setCreateTime(new Date().getTime()); // 与当前相比，精确到毫秒
		topic.setPublisher(username);
		topic.setText(relay_topic_reason.getText() + "");
		// A missing card id is sent as an empty string rather than null.
		topic.setCid((cid != null ? cid : "") + "");

		// getShareUsers must run before sendTopicToServer because it sets FRIEND_TYPE, which the
		// request reads.
		new Thread() {
			@Override
			public void run() {
				getShareUsers(userTopic);
				sendTopicToServer(userTopic);
			}
		}.start();
		
	}

	protected void sendTopicToServer(UserTopic userTopic) {
		StringBuffer sb = new StringBuffer();
		if (StringUtils.isNotEmpty(sb.toString())) {
			userTopic.getTopic().setImgUrls(sb.substring(0, sb.length() - 1));
		}

		JSONObject jstr = new JSONObject();
		jstr.put("transcode", 3001);
		jstr.put("userTopic", userTopic); // 包括关联主题
		jstr.put("userName", username);
		jstr.put("friendType", FRIEND_TYPE);
		jstr.put("utid", utid);// 被回复或转发的主题utid
		String paramvalue = jstr.toJSONString();
		// The digest covers the exact JSON string sent, so paramvalue must not change after this
		// point.
		String digest = ParamTools.getdigest(paramvalue);
		RequestParams params = new RequestParams();
		params.put("paramvalues", paramvalue);
		params.put("digest", digest);

		// Blocking call, which is why it runs on the worker thread; a result of 1 means the relay
		// was stored.
		JSONObject jsonObj = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("AddThemeActivity", "insertTopicToServer Result:" + jsonObj);
		if (jsonObj.getInteger("result") == 1) {
			Message msg=new Message();
			msg.what=2;
			
			Bundle data=new Bundle();
			data.putInt("newRelayCount", jsonObj.getInteger("newRelayCount"));
			msg.setData(data);
			
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = -1;
			// The server's reason text is appended to the failure toast.
			msg.obj = "主题转发失败，"+jsonObj.getString("reason");
			handler.sendMessage(msg);
		}
	}

	/**
	 * 设置访问权限，好友（还有粉丝）或指定好友个别人可以看到
	 * 
	 * @param userTopic
	 */
	protected void getShareUsers(UserTopic userTopic) {
		StringBuffer sb = new StringBuffer();
		FriendDao friendDao = new FriendDao(this);
		// Builds the full list from the local friend table, e.g. "a;b;c;", each name followed by a
		// semicolon.
		Iterator iterator = friendDao.getFriendList().iterator();
		while (iterator.hasNext()) {
			Friend friend = (Friend) iterator.next();
			sb.append(friend.getUsername() + ";");
		}
		String allFriendList = sb.toString();
		String shareFriendList = allFriendList;

		// The checkboxes count only when no choice came back from WhoCanSeeActivity. Flags 1
		// and 2 share with the friends left in the share list.
		if (isSelectMore == false) {
			// Both boxes share with everyone, only one picks fans or friends, and neither keeps
			// the topic private.
			if (cb_friend.isChecked() && cb_fans.isChecked()) {
				FRIEND_TYPE = "allUser";
			} else if (cb_fans.isChecked()) {
				FRIEND_TYPE = "shareFans";
			} else if (cb_friend.isChecked()) {
				FRIEND_TYPE = "shareFriend";
			} else {
				FRIEND_TYPE = "onlyMe";
			}
		} else {
			if (moreFlag == 4) {
				FRIEND_TYPE = "allUser";
			} else if (moreFlag == 3) {
				FRIEND_TYPE = "onlyMe";
			} else if (moreFlag == 2) {
				FRIEND_TYPE = "shareFriend";
				// Flag 2 shares only with the chosen names instead of all friends.
				shareFriendList = FRIEND_USER_LIST;
			} else {
				FRIEND_TYPE = "shareFriend";

				// Flag 1, or any other unmatched flag, removes the chosen names: with "a;b;c;" and
				// chosen "b", the leading ";" gives ";a;b;c;" so every name is bounded on both
				// sides, replacing ";b;" yields ";a;c;", and substring(1) leaves "a;c;". With no
				// chosen names, all friends stay.
				if (StringUtils.isNotEmpty(FRIEND_USER_LIST)) {
					String arr[] = FRIEND_USER_LIST.split(";");
					shareFriendList = ";" + shareFriendList;
					for (String uname : arr) {
						shareFriendList = shareFriendList.replace(";" + uname + ";", ";");
					}
					shareFriendList = shareFriendList.substring(1);
				}
			}
		}
		userTopic.setShareUsers(shareFriendList);
	}


	/**
	 * 加载并显示卡片图片
	 */
	private void showTopicImage(final ImageView gv, final String url_avatar, int width, int height) {
		// The tag records which URL the view wants, so a late download only paints if the tag is
		// still this same String object, compared with ==.
		gv.setTag(url_avatar);
		// A null or empty URL leaves the view's current image untouched.
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(gv, url_avatar, 2,
					new ImageLoader.ImageDownloadedCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			// A non-null return is shown at once; otherwise the callback sets the image when the
			// download completes.
			if (bitmap != null) {
				gv.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 根据卡片id，向服务器获得卡片信息
	 * 
	 * @param cardid
	 **/
	private void handleCardMessage(final String cardid) {

		new Thread() {
			public void run() {
				synchronized (this) {
					JSONObject jsonp = new JSONObject();
					jsonp.put("transcode", 3010);
					jsonp.put("cardId", cardid);

					JSONObject jsonObj = RetrofitTools.dataTrans(jsonp.toJSONString());
					// On any other result nothing is posted, so the views keep their layout
					// defaults.
					if (jsonObj.getInteger("result") == 1) {

						card = JSON.toJavaObject(jsonObj.getJSONObject("card"), UserCardBean.class);
						Message msg = handler.obtainMessage();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("cardtitle", card.getCardTitle() + "");
						// A missing image becomes an empty string, which showTopicImage skips.
						data.putString("img_urls", card.getCardImg() != null ? card.getCardImg() + "" : "");
						data.putString("cardText", card.getSmallText() + "");
						msg.setData(data);
						handler.sendMessage(msg);
					}

				}
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) {
		// Only replies to moreWhoCanSee are handled, and a cancelled screen with no data leaves
		// the earlier choice in place.
		if (arg0 == MORE_USER_REQUEST && data != null) {
			moreFlag = data.getIntExtra("moreFlag", 0);
			// Flag 0 returns control to the checkboxes.
			if (moreFlag == 0) {
				isSelectMore = false;
			} else {
				if (moreFlag == 2 || moreFlag == 1) {
					// For flags 3 and 4 the previous list is kept but getShareUsers does not read
					// it.
					FRIEND_USER_LIST = data.getStringExtra("friend_list");
				}
				isSelectMore = true;
			}
		}
		super.onActivityResult(arg0, arg1, data);
	}

	/**
	 * Opens the visibility picker under MORE_USER_REQUEST so that its reply reaches
	 * onActivityResult.
	 */
	public void moreWhoCanSee(View v) {
		Intent it = new Intent(this, WhoCanSeeActivity.class);
		startActivityForResult(it, MORE_USER_REQUEST);
	}
	/**
	 * Closes without setting a result or sending anything.
	 */
	public void back(View v){
		finish();
	}
}
