/*
 * Shows another user's profile and lets the current user follow or unfollow them, open a chat or
 * add them as a friend, delete them as a friend, ask for a temporary chat from a room, and set
 * what they receive from that user. onCreate binds the views, reads "username" and an optional
 * "roomName" from the intent, and starts worker threads: loadUserInfo fills the profile fields and
 * then chains getMyTopicImgsFromServer, and initRoomToggle fetches the room status. Worker threads
 * update no views themselves; they post Messages whose what code tells the handler which UI change
 * to make on the main thread. userInfo, myInfo, roomToggle and isFollow are written by those
 * threads and read by click listeners, so they may still be null or unset when a button is
 * pressed.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.ChatRoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @类描述：好友详情
 */
public class UserInfoActivity extends Activity {

	private ImageView iv_avatar,iv_sex,iv_ia,iv_k;
	private RoomToggle roomToggle;
	private TextView tv_name,tv_region,tv_autograph,tv_institution,iv_accounttext;
	private LinearLayout ll_my_theme_list;
	
	private boolean isFollow;
	private int sex;
	private boolean isDepartment;
	private String username;
	private String roomName;
	
	private String myName;
	private UserInfoBean myInfo;
	private UserInfoBean userInfo;
	private FriendDao friendDao;
	private Button btn_sendmsg;
	private Button btn_follow;
	private RelativeLayout rl_recommend_friend;
	
	private String nickname;
	private String avatar;
	private String account;
	private String region;
	private String autograph;
	private RelativeLayout rl_institution;
	
	private int topicImgWidth;
	private AvatarLoader avatarLoader;
	private ImageLoader imageLoader;
	private Button btn_sendTempMsg;
	private Button btn_remove_friend;
	private RelativeLayout re_theme;
	
	private RelativeLayout re_setting_topic,re_setting_server,re_setting_im;
	private ToggleButton tb_setting_topic,tb_setting_server,tb_setting_im;
	
	/**
	 * Dispatches on what: 0 fills the profile, 1 confirms a temporary chat request, 2 redraws the
	 * follow button, 3 lays out topic thumbnails, 4 reflects a finished friend deletion, 5 applies
	 * receive settings, and -1 toasts the "reason" string from the bundle.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			switch (msg.what) {
				case 0:
					showUserData();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "临时聊天请求发送成功，请等待对方同意", Toast.LENGTH_LONG).show();
					break;
				case 2:
					if (isFollow) {
						btn_follow.setText("已关注");
						btn_follow.setBackgroundColor(Color.parseColor("#666666"));
					} else {
						btn_follow.setText("+ 关注");
						btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
					}
					break;
				case 3:
					// obj is the array from splitting the server's "imgs" string on ';'. At most
					// five thumbnails are shown: 8 urls give 5 views and 3 urls give 3. Old views
					// are cleared first so that a repeated delivery does not stack them.
					String[] imgs = (String[]) msg.obj;
					int countImg = 5;
					if(imgs.length < countImg){
						countImg = imgs.length;
					}
					ll_my_theme_list.removeAllViews();
					for(int i = 0; i < countImg; i++){
						ll_my_theme_list.addView(getImageView(imgs[i]));
					}
					break;
				case 4:
					// Runs after a successful deletion, so the same button becomes the add-friend
					// entry and the remove button is hidden.
					btn_sendmsg.setText("加为好友");
					btn_remove_friend.setVisibility(View.GONE);
					String reason = b.getString("reason");
					Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					String isReceiveTopic = b.getString("isReceiveTopic");
					String isReceiveServer = b.getString("isReceiveServer");
					String isReceiveIm = b.getString("isReceiveIm");
					
					// The rows appear only if all three flags came back. "0" means receive (see
					// saveSetting), so a checked toggle means receiving. Toggles are only ever set
					// to checked here, never cleared.
					if(StringUtils.isNotEmpty(isReceiveTopic) && StringUtils.isNotEmpty(isReceiveServer) && StringUtils.isNotEmpty(isReceiveIm)){
						re_setting_topic.setVisibility(View.VISIBLE);
						re_setting_server.setVisibility(View.VISIBLE);
						re_setting_im.setVisibility(View.VISIBLE);
						if("0".equals(isReceiveTopic)){
							tb_setting_topic.setChecked(true);
						}
						
						if("0".equals(isReceiveServer)){
							tb_setting_server.setChecked(true);
						}
						
						if("0".equals(isReceiveIm)){
							tb_setting_im.setChecked(true);
						}
					}else{
						re_setting_topic.setVisibility(View.GONE);
						re_setting_server.setVisibility(View.GONE);
						re_setting_im.setVisibility(View.GONE);
					}
					break;
				case -1:
					String reason1 = b.getString("reason");
					Toast.makeText(getApplicationContext(), reason1, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		};
	};
	
	/**
	 * Runs on the main thread via message 0, after loadUserInfo has filled nickname, account,
	 * region, sex, isFollow, autograph and avatar.
	 */
	private void showUserData() {
		tv_name.setText(nickname);
		iv_accounttext.setText(account);
		tv_region.setText(region);
		
		if(isFollow){
			btn_follow.setText("已关注");
			btn_follow.setBackgroundColor(Color.parseColor("#666666"));
		}else{
			btn_follow.setText("+ 关注");
			btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
		}
		
		if(!isDepartment){
			iv_sex.setVisibility(View.VISIBLE);
		}
		// sex stays 0 when the server sent none, which hides the icon even for a non-department
		// user.
		if(sex==1){
			iv_sex.setImageResource(R.drawable.man);
		}else if(sex==2){
			iv_sex.setImageResource(R.drawable.woman);
		}else{
			iv_sex.setVisibility(View.GONE);
		}
		// loadUserInfo aborts only when userInfo is null, so myInfo can still be null here.
		if(userInfo==null||myInfo==null){
			Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
		}else{
			// If either side is a department, the profile offers no messaging and no removal.
			if(1 == userInfo.getIsDepartment() || 1 == myInfo.getIsDepartment()){
				btn_sendmsg.setVisibility(View.GONE);
				btn_remove_friend.setVisibility(View.GONE);
			}else{
				// The send button is shown only when viewing someone other than the current user.
				if(!myName.equals(userInfo.getUsername())){
					btn_sendmsg.setVisibility(View.VISIBLE);
				}
			}
			
			if(1 == userInfo.getIsKol()){
				iv_k.setVisibility(View.VISIBLE);
			}
			
			// An institution profile shows its department name and replaces the KOL badge that may
			// have been made visible just above.
			if(1 == userInfo.getIsIA()){
				rl_institution.setVisibility(View.VISIBLE);
				tv_institution.setText(""+userInfo.getDepartmentName());
				iv_ia.setVisibility(View.VISIBLE);
				iv_k.setVisibility(View.GONE);
			}
			tv_autograph.setText(autograph);
			showUserAvatar(iv_avatar,avatar);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		friendDao = new FriendDao(this);
		setContentView(R.layout.activity_user_info);
		
		avatarLoader = new AvatarLoader(this);
		imageLoader = new ImageLoader(this);
		
		rl_institution = (RelativeLayout) findViewById(R.id.rl_institution);
		rl_recommend_friend = (RelativeLayout) findViewById(R.id.rl_recommend_friend);
		btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);
		btn_sendTempMsg = (Button) findViewById(R.id.btn_sendTempMsg);
		btn_follow = (Button) findViewById(R.id.btn_user_follow);
		re_theme = (RelativeLayout) findViewById(R.id.re_theme);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_region = (TextView) findViewById(R.id.tv_region);
		tv_autograph = (TextView) findViewById(R.id.tv_autograph);
		tv_institution = (TextView) findViewById(R.id.tv_institution);
		iv_k = (ImageView) findViewById(R.id.iv_k);
		iv_ia = (ImageView) findViewById(R.id.iv_ia);
		
		re_setting_topic = (RelativeLayout) findViewById(R.id.re_setting_topic);
		re_setting_server = (RelativeLayout) findViewById(R.id.re_setting_server);
		re_setting_im = (RelativeLayout) findViewById(R.id.re_setting_im);
		
		tb_setting_topic = (ToggleButton) findViewById(R.id.tb_setting_topic);
		tb_setting_server = (ToggleButton) findViewById(R.id.tb_setting_server);
		tb_setting_im = (ToggleButton) findViewById(R.id.tb_setting_im);
		
		btn_remove_friend = (Button) findViewById(R.id.btn_remove_friend);
		iv_accounttext = (TextView) findViewById(R.id.accounttext);
		
		// Kept hidden until showUserData decides who may message whom.
		btn_sendmsg.setVisibility(View.GONE);
		
		ll_my_theme_list = (LinearLayout) findViewById(R.id.ll_my_theme_list);

		
		username = getIntent().getStringExtra("username");
		// Without a username, no profile is loaded and no listeners are attached.
		if(StringUtils.isEmpty(username)){
			Toast.makeText(getApplicationContext(), "临时聊天请求发送成功，请等待对方同意", Toast.LENGTH_LONG).show();
			return;
		}
		
		roomName = getIntent().getStringExtra("roomName");
		myName = SystemInit.getCurrentUsername();
		// Loading runs in the background, so the friend check below uses only the local FriendDao
		// and not the server profile.
		loadUserInfo(username);
		if(StringUtils.isNotEmpty(roomName)){
			initRoomToggle(roomName,myName);
		}
		
		if(username.equals(myName)){
			btn_follow.setVisibility(View.GONE);
			btn_sendmsg.setVisibility(View.GONE);
			btn_remove_friend.setVisibility(View.GONE);
		}else{
			if(friendDao.isFriend(username)){
				btn_sendmsg.setText("发消息");
				btn_remove_friend.setVisibility(View.VISIBLE);
				btn_remove_friend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeFriend(username);
					}
				});
			}else{
				if(StringUtils.isNotEmpty(roomName)){
					btn_sendTempMsg.setVisibility(View.VISIBLE);
					btn_sendTempMsg.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// userInfo is always required. roomToggle is required only when the
							// consent flag is not 1, because the next condition reads it only in
							// that case.
							if(userInfo==null || (1!=userInfo.getIsneedagreeTempchat() && roomToggle==null)){
								Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
								return;
							}
							// If consent is required or the room's temp-chat status is 0, a
							// request marker is sent and the user waits. Otherwise the chat opens
							// directly.
							if(1==userInfo.getIsneedagreeTempchat() || roomToggle.getTempchatStatus() == 0){
								try{
									ChatFactory.getChat(userInfo.getUsername()).sendMessage("#REQUESTTEMPCHAT#");
									handler.sendEmptyMessage(1);
								}catch (Exception e) {
									e.printStackTrace();
									Message msg = new Message();
									msg.what=-1;
									Bundle b = new Bundle();
									b.putString("reason", "请求发送失败");
									msg.setData(b);
									handler.sendMessage(msg);
								}
								
							}else{
								Intent intent =new Intent();
								intent.putExtra("username", username);
								intent.setClass(UserInfoActivity.this, ChatActivity.class);
								startActivity(intent);
							}
						}
					});
					
				}
			}
			
			btn_follow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// follow makes a blocking network call, so it must not run on the main thread.
					new Thread() {
						public void run() {
							follow(username);
						};
					}.start();
					
				}
			});
			
			btn_sendmsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						String currentJid = SystemInit.getCurrentUsername();
						if (username.equals(currentJid)) {
							Toast.makeText(getApplicationContext(), "不能和自己聊天", Toast.LENGTH_LONG).show();
							return;
						}
						//判断是否好友
						if (friendDao.isFriend(username)) {
							Log.i("test", "是朋友");
							Intent intent =new Intent();
							intent.putExtra("username", username);
							intent.setClass(UserInfoActivity.this, ChatActivity.class);
							startActivity(intent);
							// Finishing means that going back from the chat or add screen skips
							// this profile.
							finish();
						} else {
							Log.i("test", "加好友");
							Intent intent =new Intent();
							intent.putExtra("username", username);
							intent.setClass(UserInfoActivity.this, AddFriendsFinalActivity.class);
							startActivity(intent);
							finish();
						}
					} catch(Exception e) {
						Message msg = new Message();
						msg.what=-1;
						Bundle b = new Bundle();
						b.putString("reason", "操作失败");
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			});
			
			re_theme.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(UserInfoActivity.this,MyThemeActivity.class);
					intent.putExtra("username", username);
					startActivity(intent);
				}
			});
			
			rl_recommend_friend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(UserInfoActivity.this,RecommendFriendActivity.class);
					intent.putExtra("recommendedName", username);
					intent.putExtra("userOrDepartment", true);
					startActivity(intent);
				}
			});
			
			// A local variable that shadows the field. It comes from the intent extra, not from
			// the server's fid that loadUserInfo stores.
			boolean isFollow = getIntent().getBooleanExtra("isFollow", false);
			if(isFollow){
				initReceiveSetting();
				tb_setting_topic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveSetting();
					}
				});
				tb_setting_server.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveSetting();
					}
				});
				tb_setting_im.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveSetting();
					}
				});
			}
		}
	}
	
	/**
	 * Queries the current receive flags with transcode 2011. Only a result of 1 posts message 5;
	 * any other result leaves the rows as the layout set them.
	 */
	private void initReceiveSetting(){
		new Thread(){
			public void run(){
				JSONObject json = new JSONObject();  
				json.put("transcode", 2011);  
				json.put("myName", myName);
				json.put("username", username);
				JSONObject res=RetrofitTools.dataTrans(json.toJSONString());
				if(res.getInteger("result")==1){
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("isReceiveTopic", res.getString("isReceiveTopic"));
					b.putString("isReceiveServer", res.getString("isReceiveServer"));
					b.putString("isReceiveIm", res.getString("isReceiveIm"));
					msg.setData(b);
					msg.what=5;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Reads all three toggles when the thread runs and sends them as 0 (receive) or 1 (do not
	 * receive) with transcode 2010. On success the flags are queried again so the toggles match
	 * the server.
	 */
	private void saveSetting(){
		Log.i("UserInfoActivity", "主题，聊天设置");
		new Thread(){
			public void run(){
				JSONObject json1 = new JSONObject();  
				json1.put("transcode", 2010);  
				if(tb_setting_topic.isChecked()){
					json1.put("isReceiveTopic", 0);//0,接收，1，不接收
				}else{
					json1.put("isReceiveTopic", 1);//0,接收，1，不接收
				}
				
				if(tb_setting_server.isChecked()){
					json1.put("isReceiveServer", 0);
				}else{
					json1.put("isReceiveServer", 1);
				}
				
				if(tb_setting_im.isChecked()){
					json1.put("isReceiveIm", 0);
				}else{
					json1.put("isReceiveIm", 1);
				}
				
				json1.put("myName", myName);
				json1.put("username", username);
				
				JSONObject json = RetrofitTools.dataTrans(json1.toJSONString());
				Log.i("UserInfoActivity", "UPDATE_RECEIVE_SETTING Result:"+json);
				if(json.getInteger("result")==1){
					initReceiveSetting();
				}else{
					Message msg = new Message();
					msg.what=-1;
					Bundle b = new Bundle();
					b.putString("reason", json.getString("reason"));
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 删除好友
	 * @param friendName
	 */
	protected void removeFriend(final String friendName) {
		// An empty name shows an error toast and skips the confirmation dialog.
		if(StringUtils.isEmpty(friendName)){
			Message msg = new Message();
			msg.what=-1;
			Bundle b = new Bundle();
			b.putString("reason", "好友信息获取失败");
			msg.setData(b);
			handler.sendMessage(msg);
			return;
		}
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle("删除好友"); 
		builder1.setMessage("确定删除该好友吗？");
		builder1.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//调接口，成功后通知对方、删除本地会话并刷新好友列表
				new Thread(){
					public void run(){
						try{
							JSONObject json1 = new JSONObject(); 
							json1.put("transcode",4103);//好友删除
							json1.put("username",SystemInit.getCurrentUsername());
							// The field username holds the same value that the remove listener
							// passes in as friendName.
							json1.put("friendname",username);
							JSONObject json = RetrofitTools.dataTrans(json1.toJSONString());	
							Message msg1 = new Message();
							Bundle b = new Bundle();
							// Only after the server confirms does the code notify the peer, delete
							// local conversations with that user and reload the cached friend
							// list. Message 4 then updates the buttons.
							if("1".equals(json.getString("result"))){
								ChatFactory.getChat(username).sendMessage("#DELETEFRIEND#");
								ConversationDao conversationDao = new ConversationDao(UserInfoActivity.this);
								conversationDao.deleteByToId(friendName);
								SystemInit.initMyFriend();
								msg1.what=4;
								b.putString("reason", json.getString("reason"));
							}else{
								b.putString("reason", "好友删除失败");
								msg1.what=-1;
							}
							msg1.setData(b);
							handler.sendMessage(msg1);
						}catch(Exception e){
							e.printStackTrace();
							Message msg = new Message();
							msg.what=-1;
							Bundle b = new Bundle();
							b.putString("reason", "好友删除失败");
							msg.setData(b);
							handler.sendMessage(msg);
						}
					}
				}.start();
		
				
			}
		});
		
		builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder1.create().show();
	}
	
	/**
	 * 从服务器获取该好友的其他信息
	 * @param username
	 */
	public void loadUserInfo(final String username){
		Log.i("MyUserInfoActivity", "获取用户基本信息");
		new Thread(){
			public void run(){
				// The current user's profile is fetched separately and may come back null without
				// stopping this method.
				myInfo = UserPage.getUserInfoByUsername(myName);
				userInfo = UserPage.getUserInfoByUsernames(username,myName);
				if(userInfo==null){
					Message msg = new Message();
					msg.what=-1;
					Bundle b = new Bundle();
					b.putString("reason", "信息获取失败");
					msg.setData(b);
					handler.sendMessage(msg);
					return;
				}
					// Missing values become "" so the views show no "null" text. A missing account
					// is shown as "无" instead.
					if(StringUtils.isNotEmpty(userInfo.getNickname())){
						nickname = userInfo.getNickname();
					}else{
						nickname = "";
					}
					if(StringUtils.isNotEmpty(userInfo.getHttpico())){
						avatar = userInfo.getHttpico();
					}else{
						avatar = "";
					}
					if(StringUtils.isEmpty(userInfo.getAccount())) {
						account = "无";
					} else {
						account = userInfo.getAccount();
					}
					// isDepartment is only ever set to true, never reset to false.
					if(1 == userInfo.getIsDepartment()){
						isDepartment = true;
					}
					if(userInfo.getSex()!=null){
						sex = userInfo.getSex();
					}
						// Parts are joined with single spaces. Province "A", city "B" and no area
						// give "A B". No province but city "B" gives " B" with a leading space.
						region = "";
					if(StringUtils.isNotEmpty(userInfo.getProvince())){
						region = userInfo.getProvince();
					}
					if(StringUtils.isNotEmpty(userInfo.getCity())){
						region +=(" "+userInfo.getCity());
					}
					if(StringUtils.isNotEmpty(userInfo.getArea())){
						region += (" "+userInfo.getArea());
					}
					if(StringUtils.isNotEmpty(userInfo.getAutograph())){
						autograph = userInfo.getAutograph();
					}else{
						autograph = "";
					}
					Message msg = new Message();
					msg.what=0;
					// A non-empty fid means the current user already follows this user.
					if(StringUtils.isNotEmpty(userInfo.getFid())){
						isFollow = true;
					}else{
						isFollow = false;
					}
					handler.sendMessage(msg);
					// Chained after the profile post, so thumbnails are requested only when the
					// profile loaded.
					getMyTopicImgsFromServer();
			}
		}.start();
	}
	
	
	 private void getMyTopicImgsFromServer() {    	    	
			new Thread(){	    		
					public void run() {

					JSONObject json = new JSONObject(); 
					// Asks for the first page of 8 topic images under transcode 3006, though the
					// handler shows at most 5.
					json.put("transcode", 3006);  				
					json.put("userName", username);
					json.put("pageNo", 1);
					json.put("pageSize", 8);

					// The digest is computed over the exact JSON string sent as paramvalues, so
					// the two must be built from the same object.
					String digest = ParamTools.getdigest(json.toJSONString());
					
					RequestParams param = new RequestParams();
					param.put("paramvalues", json.toJSONString());
					param.put("digest", digest);
					JSONObject json2 = HttpUtils.synchttp(ConfigParam.DATA_URL,param);
	
					Log.i("FragmentTopic", "getTopicsFromServer Result:"+json2);
					if(json2.getInteger("result")==1){
						Message msg = new Message();
						// A missing or empty "imgs" field leaves the thumbnail row unchanged.
						if(json2.getString("imgs")==null){    							
                            return;
                        }
						if(StringUtils.isNotEmpty(json2.getString("imgs"))){
							msg.obj=json2.getString("imgs").split(";");
							msg.what=3;
							handler.sendMessage(msg);
						}
												
					}
					}
			}.start();	    	
	    }
	
	
	/**
	 * 加载用户头像
	 * @param albumIco
	 * @param url
	 */
	private void showUserAvatar(ImageView albumIco, String url) {
		// The tag is set even for an empty url, so a pending download for an earlier url no longer
		// matches this view.
		albumIco.setTag(url);
	    if(url ==null || url.equals("")) return;
	    
	    //头像已经加入缓存，直接获得头像对象
	    Bitmap bitmap = avatarLoader.loadImage(albumIco, url,new AvatarLoader.ImageDownloadedCallBack() {						
			
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				// Compares by reference against the url this call tagged, so a view tagged again
				// with another string object ignores late results.
				if(imageView.getTag() == url){
					imageView.setImageBitmap(bitmap);
				}
				
			}
		});
	    // A cached bitmap comes back at once. Otherwise it is null here and the callback sets the
	    // image later.
	    if(bitmap!=null){
	    	albumIco.setImageBitmap(bitmap);
	    }
	}
	
	/**
	 * 主题图片
	 * @param albumIco
	 * @param url
	 */
	private void showTopicImage(ImageView albumIco, String url) {
		albumIco.setTag(url);
		
	    if(url ==null || url.equals("")) return;
	    
	    //图片已经加入缓存，直接获得图片对象
	    Bitmap bitmap = imageLoader.loadImage(albumIco, url,1,new ImageLoader.ImageDownloadedCallBack() {						
			
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				if(imageView.getTag() == url){
					imageView.setImageBitmap(bitmap);
				}
				
			}
		});
	    if(bitmap!=null){
	    	albumIco.setImageBitmap(bitmap);
	    }
	}
	
	/** 
     * 动态添加图片 
     */  
    protected View getImageView(String imgUrl) {  
        ImageView imgView = new ImageView(this);  
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
                0, 0);  
        	// Square side is one fifth of the display width minus 20, and the 10 px side margins
        	// fill that back. At width 1080, the side is 196 and 196 + 20 = 216, so five fit
        	// exactly.
        	params.width = params.height = getWindowManager().getDefaultDisplay().getWidth()/5-20;  
    	
        params.rightMargin = 10;
        params.leftMargin = 10;
        params.topMargin = 20;
        params.bottomMargin = 20;
        imgView.setLayoutParams(params);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        showTopicImage(imgView,imgUrl);
        return imgView;  
    }
	
	public void back(View view){
		finish();
	}

	private void initRoomToggle(final String roomname, final String username){
		new Thread(){
			public void run(){
				try{
					// On failure roomToggle stays null, which the temp-chat listener reports as a
					// data failure unless consent is required.
					roomToggle = ChatRoomPage.getChatRoomStatus(roomname,username);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Runs on a worker thread started by the follow button. Missing profiles are fetched again
	 * here, using the single-argument lookup for the viewed user.
	 */
	public void follow(String username){
		
		JSONObject json = new JSONObject();
		if(myInfo==null){
			myInfo = UserPage.getUserInfoByUsername(myName);
		}
		if(userInfo==null){
			userInfo = UserPage.getUserInfoByUsername(username);
		}
		if(myInfo==null||userInfo==null){
			Message msg = new Message();
			msg.what=-1;
			Bundle b = new Bundle();
			b.putString("reason", "用户数据获取失败");
			msg.setData(b);
			handler.sendMessage(msg);
			return;
		}
		json.put("username", userInfo.getUsername());
		json.put("myname", myInfo.getUsername());
		// Sends 1701 when currently following and 1700 otherwise. A result of 1 marks the user as
		// followed, 2 as not followed, and anything else toasts the server reason without changing
		// isFollow.
		if(isFollow){
			json.put("transcode", 1701);
		}else{
			json.put("transcode", 1700);
		}
		try{
			JSONObject res = RetrofitTools.dataTrans(json.toJSONString());
			if(res.getInteger("result")==1){
				Message msg = new Message();
				msg.what=2;
				isFollow = true;
				handler.sendMessage(msg);
			}else if(res.getInteger("result")==2){
				Message msg = new Message();
				msg.what=2;
				isFollow = false;
				handler.sendMessage(msg);
			}else{
				Message msg = new Message();
				msg.what=-1;
				Bundle b = new Bundle();
				b.putString("reason", res.getString("reason"));
				msg.setData(b);
				handler.sendMessage(msg);
				return;
			}
		}catch(Exception e){
			Message msg = new Message();
			msg.what=-1;
			Bundle b = new Bundle();
			b.putString("reason", "操作失败");
			msg.setData(b);
			handler.sendMessage(msg);
		}
	
	}
}
