/*
 * Lets the current user compose and publish a post made of text, attached photos and an optional
 * forwarded card, and choose who may see it. During creation, a background thread loads the user's
 * room conversations and fills up to three room slots with names and member avatars. It then posts
 * message 2 so the UI thread draws them. Publishing runs on another thread: getShareUsers turns
 * the checkboxes, room ticks and static moreFlag into a friend type and a share list,
 * uploadImagesToServer batch-uploads the photos, and sendTopicToServer sends the record and
 * reports through the handler. Results from the gallery, camera, card picker and visibility picker
 * arrive in onActivityResult and update imgUrlList, cardId and the static visibility fields.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.Topic;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTopic;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.BigFileMD5;
import cn.galtevio.im.heuristic.utils.ImageCompressUtil;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class AddTopicActivity extends Activity {

	private TextView tv_publish;
	/**
	 * imageName holds the camera file name between starting the capture and receiving its result,
	 * where the full path is rebuilt from it.
	 */
	private String username, imageName;
	private ImageView photoBtn, cameraBtn, cardBtn, tv_add_theme_x;
	private ImageLoader imageLoader;
	private AvatarLoader avatarLoader;
	private ImageView room1_check, room2_check, room3_check;
	private EditText et_add_theme_text;
	private CheckBox cb_friend, cb_fans;
	/**
	 * Names of at most three rooms, filled by the loader thread in the order the DAO returns
	 * rooms; a slot whose name stays null or empty keeps its panel hidden.
	 */
	private String roomNatureName1, roomNatureName2, roomNatureName3;
	/**
	 * Member usernames per room slot; when a room is ticked, its list is joined with ";" into the
	 * share list.
	 */
	private List<String> roomMemberName1List = new ArrayList<String>();
	private List<String> roomMemberName2List = new ArrayList<String>();
	private List<String> roomMemberName3List = new ArrayList<String>();
	/**
	 * Avatar URLs per room slot, in the same order as the member names; only the first five of
	 * each are drawn.
	 */
	private List<String> roomMemberAvatar1List = new ArrayList<String>();
	private List<String> roomMemberAvatar2List = new ArrayList<String>();
	private List<String> roomMemberAvatar3List = new ArrayList<String>();
	private RelativeLayout rl_friend_panel, rl_room_panel1, rl_room_panel2,
			rl_room_panel3, rl_card_panel;
	private InputMethodManager manager;
	/**
	 * imgUrlList holds local paths of attached photos in the order added, as a synchronized list
	 * because the publish thread copies it while taps on the UI thread may remove entries.
	 */
	private List<String> imgUrlList,fileNameList;
	private LinearLayout ll_photo_list;
	/**
	 * Id of the forwarded card, or null when none; set from the card picker result and cleared by
	 * tapping the card panel. A non-null value lets a post with blank text be published.
	 */
	private Long cardId;
	
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	public static final int CARD_REQUEST = 3;//转发卡片
	public static final int MORE_USER_REQUEST = 4;//更多人可见
	
	/**
	 * Static, so it is shared by every instance of this screen; set from the visibility picker
	 * result and reset to 0 by getShareUsers. While it is nonzero it takes precedence over the
	 * checkboxes and room ticks.
	 */
	public static int moreFlag = 0; // 四种共享方式标识，2-谁可见 1-谁不可见 3-仅自己可见 4-全部可见

	/**
	 * Written by getShareUsers on the publish thread and sent as friendType by sendTopicToServer.
	 */
	public static String FRIEND_TYPE = "";
	/**
	 * Set from the picker's "friend_list" extra only for flags 1 and 2, and then used unchanged as
	 * the share list.
	 */
	public static String FRIEND_USER_LIST = ""; // 好友用户名
	public static String ALL_USER_LIST = ""; // 用户名

	/**
	 * Set true when the picker returns a nonzero flag and false when it returns 0.
	 */
	public static boolean isSelectMore = false; // 标识是否选择了更多人可见

	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the activity.
	 * Message -1 toasts msg.obj, 1 reports success and finishes with isAdded=true in the result
	 * intent, and 2 draws the room panels after the loader thread has filled the slot fields.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), msg.obj + "",
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(AddTopicActivity.this, "发布成功！",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("isAdded", true);
				AddTopicActivity.this.setResult(0, intent);
				AddTopicActivity.this.finish();
				break;
			case 2:
				initRoomView();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_add_topic);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imageLoader = new ImageLoader(this);
		avatarLoader = new AvatarLoader(this);
		initView();
		// Called after initView so the focused view, if any, already exists when the keyboard is
		// dismissed.
		hideKeyboard();
	}

	private void initView() {
		// Cached once and reused for the camera file name, the post record and the upload digest.
		this.username = SystemInit.getCurrentUsername();

		room1_check = (ImageView) findViewById(R.id.room1_check);
		room2_check = (ImageView) findViewById(R.id.room2_check);
		room3_check = (ImageView) findViewById(R.id.room3_check);

		tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_publish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Publishing is refused only when the trimmed text is empty and there is neither a
				// card nor a photo; any one of the three is enough. For example, text "  " with
				// one photo attached still publishes.
				if (StringUtils.isEmpty(et_add_theme_text.getText().toString()
						.trim()) && cardId == null && (imgUrlList == null || imgUrlList.isEmpty())) {
					Toast.makeText(getApplicationContext(),
							"请输入主题内容", Toast.LENGTH_SHORT).show();
					return;
				} else {
					insertTopicToServer(); // 向服务器发起上传
				}
			}
		});

		et_add_theme_text = (EditText) findViewById(R.id.et_add_theme_text);
		rl_card_panel = (RelativeLayout) findViewById(R.id.rl_card_panel);
		rl_card_panel.setVisibility(View.GONE);
		rl_friend_panel = (RelativeLayout) findViewById(R.id.rl_friend_panel);
		rl_room_panel1 = (RelativeLayout) findViewById(R.id.rl_room_panel1);
		rl_room_panel2 = (RelativeLayout) findViewById(R.id.rl_room_panel2);
		rl_room_panel3 = (RelativeLayout) findViewById(R.id.rl_room_panel3);
		ll_photo_list = (LinearLayout) findViewById(R.id.ll_photo_list);

		tv_add_theme_x = (ImageView) findViewById(R.id.tv_add_theme_x);
		tv_add_theme_x.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_add_theme_text.setText("");
			}
		});

		// Created before any button listener is attached, so the gallery and camera results always
		// have a list to add to.
		imgUrlList = Collections.synchronizedList(new ArrayList<String>());
		photoBtn = (ImageView) findViewById(R.id.iv_photo);
		photoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});

		cameraBtn = (ImageView) findViewById(R.id.iv_camera);
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The name is the username followed by the current time in milliseconds, e.g. user
				// bob at time 123 gives bob123.jpg.
				imageName = username + new Date().getTime() + ".jpg";
				// The camera app writes the full image to this file; the PHOTO_REQUEST_TAKEPHOTO
				// branch reads it back from the same directory and imageName.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						"/sdcard/LIM/img/", imageName)));
				startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
			}
		});
		
		//转发卡片
		cardBtn = (ImageView) findViewById(R.id.iv_cards);
		cardBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTopicActivity.this,MyCardsActivity.class);
				startActivityForResult(intent, CARD_REQUEST);
			}
		});

		cb_friend = (CheckBox) findViewById(R.id.cb_friend);
		cb_fans = (CheckBox) findViewById(R.id.cb_fans);

		// 显示群聊
		initRoomList();
	}

	// 初始化群聊列表
	private void initRoomList() {
		// The DAO lookup runs on the calling thread; only the per-room network lookups move into
		// the background thread.
		ConversationDao conversationDao = new ConversationDao(
				getApplicationContext());
		final List<String> roomNameList = conversationDao
				.getRoomConversations(SystemInit.getCurrentUsername());

		new Thread() {
			@Override
			public void run() {
				int roomNum = 0;
				for (String roomId : roomNameList) {
					JSONObject object = RoomPage.getRoomAndMembersByRoomId(roomId);
					// A null reply or a result of 0 ends the whole thread through return, so
					// message 2 is not sent and no room panel is drawn, even for slots already
					// filled.
					if(object == null ||(object.getInteger("result") != null && object.getInteger("result") == 0)){
						return;
					}
					OfMucRoom room = JSON.toJavaObject(object.getJSONObject("room"), OfMucRoom.class);
					// A room object that converts to null is skipped and does not use up a slot.
					if (room == null)
						continue;
					JSONArray userList = object.getJSONArray("userList");
					List<String> temp1 = new ArrayList<String>();
					List<String> temp2 = new ArrayList<String>();
					for (int i = 0; i < userList.size(); i++) {
						UserInfoBean user = JSON.toJavaObject(
								userList.getJSONObject(i), UserInfoBean.class);
						temp1.add(user.getUsername());
						temp2.add(user.getHttpico());
					}
					// The counter is incremented before the switch, so the first usable room fills
					// slot 1. Rooms after the third only advance the counter and their data is
					// dropped; with five rooms, slots 1 to 3 are filled and rooms 4 and 5 are
					// ignored.
					switch (++roomNum) {
					case 1:
						roomNatureName1 = room.getNaturalname();
						// These lists are appended on this thread and read by initRoomView only
						// after message 2 arrives.
						roomMemberName1List.addAll(temp1);
						roomMemberAvatar1List.addAll(temp2);
						break;
					case 2:
						roomNatureName2 = room.getNaturalname();
						roomMemberName2List.addAll(temp1);
						roomMemberAvatar2List.addAll(temp2);
						break;
					case 3:
						roomNatureName3 = room.getNaturalname();
						roomMemberName3List.addAll(temp1);
						roomMemberAvatar3List.addAll(temp2);
						break;
					}
				}
				// Sent once the loop finishes, even when no room was found; initRoomView then
				// shows nothing because every name is still empty.
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	// 初始化前三个群聊列表
	private void initRoomView() {
		// 设置名、头像显示
		if (StringUtils.isNotEmpty(roomNatureName1)) {
			// The visibility of the roomN_check image is the selection state: each tap toggles it,
			// and getShareUsers reads it when publishing.
			rl_room_panel1.setVisibility(View.VISIBLE);
			rl_room_panel1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (room1_check.getVisibility() == View.GONE) {
						room1_check.setVisibility(View.VISIBLE);
					} else {
						room1_check.setVisibility(View.GONE);
					}
				}
			});
			((TextView) findViewById(R.id.tv_room1_name))
					.setText(roomNatureName1);
			// The avatar count picks one of five prebuilt layouts: 0 shows none, and 1 to 5 show
			// that many. Any larger count uses the five-avatar layout with the first five URLs, so
			// seven members show indices 0 to 4.
			int roomMemberAvatarNum1 = roomMemberAvatar1List.size();
			switch (roomMemberAvatarNum1) {
			case 0:
				break;
			case 1:
				((RelativeLayout) findViewById(R.id.re_room1_avatar1))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room11_avatar1)),
						roomMemberAvatar1List.get(0));
				break;
			case 2:
				((RelativeLayout) findViewById(R.id.re_room1_avatar2))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room12_avatar1)),
						roomMemberAvatar1List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room12_avatar2)),
						roomMemberAvatar1List.get(1));
				break;
			case 3:
				((RelativeLayout) findViewById(R.id.re_room1_avatar3))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room13_avatar1)),
						roomMemberAvatar1List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room13_avatar2)),
						roomMemberAvatar1List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room13_avatar3)),
						roomMemberAvatar1List.get(2));
				break;
			case 4:
				((RelativeLayout) findViewById(R.id.re_room1_avatar4))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room14_avatar1)),
						roomMemberAvatar1List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room14_avatar2)),
						roomMemberAvatar1List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room14_avatar3)),
						roomMemberAvatar1List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room14_avatar4)),
						roomMemberAvatar1List.get(3));
				break;
			case 5:
				((RelativeLayout) findViewById(R.id.re_room1_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar1)),
						roomMemberAvatar1List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar2)),
						roomMemberAvatar1List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar3)),
						roomMemberAvatar1List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar4)),
						roomMemberAvatar1List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar5)),
						roomMemberAvatar1List.get(4));
				break;
			default:
				((RelativeLayout) findViewById(R.id.re_room1_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar1)),
						roomMemberAvatar1List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar2)),
						roomMemberAvatar1List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar3)),
						roomMemberAvatar1List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar4)),
						roomMemberAvatar1List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room15_avatar5)),
						roomMemberAvatar1List.get(4));
				break;
			}
		}

		// 设置名、头像显示
		if (StringUtils.isNotEmpty(roomNatureName2)) {
			// Slot 2 follows the same rules as slot 1, using the room-2 views and lists.
			rl_room_panel2.setVisibility(View.VISIBLE);
			rl_room_panel2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (room2_check.getVisibility() == View.GONE) {
						room2_check.setVisibility(View.VISIBLE);
					} else {
						room2_check.setVisibility(View.GONE);
					}
				}
			});
			((TextView) findViewById(R.id.tv_room2_name))
					.setText(roomNatureName2);
			int roomMemberAvatarNum2 = roomMemberAvatar2List.size();
			switch (roomMemberAvatarNum2) {
			case 0:
				break;
			case 1:
				((RelativeLayout) findViewById(R.id.re_room2_avatar1))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room21_avatar1)),
						roomMemberAvatar2List.get(0));
				break;
			case 2:
				((RelativeLayout) findViewById(R.id.re_room2_avatar2))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room22_avatar1)),
						roomMemberAvatar2List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room22_avatar2)),
						roomMemberAvatar2List.get(1));
				break;
			case 3:
				((RelativeLayout) findViewById(R.id.re_room2_avatar3))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room23_avatar1)),
						roomMemberAvatar2List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room23_avatar2)),
						roomMemberAvatar2List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room23_avatar3)),
						roomMemberAvatar2List.get(2));
				break;
			case 4:
				((RelativeLayout) findViewById(R.id.re_room2_avatar4))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room24_avatar1)),
						roomMemberAvatar2List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room24_avatar2)),
						roomMemberAvatar2List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room24_avatar3)),
						roomMemberAvatar2List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room24_avatar4)),
						roomMemberAvatar2List.get(3));
				break;
			case 5:
				((RelativeLayout) findViewById(R.id.re_room2_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar1)),
						roomMemberAvatar2List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar2)),
						roomMemberAvatar2List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar3)),
						roomMemberAvatar2List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar4)),
						roomMemberAvatar2List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar5)),
						roomMemberAvatar2List.get(4));
				break;
			default:
				((RelativeLayout) findViewById(R.id.re_room2_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar1)),
						roomMemberAvatar2List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar2)),
						roomMemberAvatar2List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar3)),
						roomMemberAvatar2List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar4)),
						roomMemberAvatar2List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room25_avatar5)),
						roomMemberAvatar2List.get(4));
				break;
			}
		}

		// 设置名、头像显示
		if (StringUtils.isNotEmpty(roomNatureName3)) {
			// Slot 3 follows the same rules as slot 1, using the room-3 views and lists.
			rl_room_panel3.setVisibility(View.VISIBLE);
			rl_room_panel3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (room3_check.getVisibility() == View.GONE) {
						room3_check.setVisibility(View.VISIBLE);
					} else {
						room3_check.setVisibility(View.GONE);
					}
				}
			});
			((TextView) findViewById(R.id.tv_room3_name))
					.setText(roomNatureName3);
			int roomMemberAvatarNum3 = roomMemberAvatar3List.size();
			switch (roomMemberAvatarNum3) {
			case 0:
				break;
			case 1:
				((RelativeLayout) findViewById(R.id.re_room3_avatar1))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room31_avatar1)),
						roomMemberAvatar3List.get(0));
				break;
			case 2:
				((RelativeLayout) findViewById(R.id.re_room3_avatar2))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room32_avatar1)),
						roomMemberAvatar3List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room32_avatar2)),
						roomMemberAvatar3List.get(1));
				break;
			case 3:
				((RelativeLayout) findViewById(R.id.re_room3_avatar3))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room33_avatar1)),
						roomMemberAvatar3List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room33_avatar2)),
						roomMemberAvatar3List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room33_avatar3)),
						roomMemberAvatar3List.get(2));
				break;
			case 4:
				((RelativeLayout) findViewById(R.id.re_room3_avatar4))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room34_avatar1)),
						roomMemberAvatar3List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room34_avatar2)),
						roomMemberAvatar3List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room34_avatar3)),
						roomMemberAvatar3List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room34_avatar4)),
						roomMemberAvatar3List.get(3));
				break;
			case 5:
				((RelativeLayout) findViewById(R.id.re_room3_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar1)),
						roomMemberAvatar3List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar2)),
						roomMemberAvatar3List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar3)),
						roomMemberAvatar3List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar4)),
						roomMemberAvatar3List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar5)),
						roomMemberAvatar3List.get(4));
				break;
			default:
				((RelativeLayout) findViewById(R.id.re_room3_avatar5))
						.setVisibility(View.VISIBLE);
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar1)),
						roomMemberAvatar3List.get(0));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar2)),
						roomMemberAvatar3List.get(1));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar3)),
						roomMemberAvatar3List.get(2));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar4)),
						roomMemberAvatar3List.get(3));
				showUserAvatar(
						((ImageView) findViewById(R.id.iv_room35_avatar5)),
						roomMemberAvatar3List.get(4));
				break;
			}
		}
	}

	// 向服务器发布说说
	private void insertTopicToServer() {
		// The record is built on the UI thread, which reads the text field and cardId; the
		// visibility, upload and send steps then run on a new thread.
		final UserTopic userTopic = new UserTopic();
		// Two separate random UUIDs are used, one for this user's share record and one for the
		// post itself; tid links the share record to the post.
		userTopic.setId(UUID.randomUUID().toString());
		userTopic.setUsername(username);
		userTopic.setShareTime(new Date().getTime());

		Topic topic = new Topic();
		userTopic.setTopic(topic);
		topic.setId(UUID.randomUUID().toString());
		userTopic.setTid(topic.getId());
		topic.setCreateTime(new Date().getTime());
		topic.setPublisher(username);
		topic.setText(et_add_theme_text.getText().toString());
		// The card id is sent as a decimal string, or as an empty string when no card is attached.
		topic.setCid(cardId != null ? cardId + "" : "");
		new Thread() {
			@Override
			public void run() {
				// Order matters: getShareUsers reads the selection state and resets moreFlag
				// first, then the photos are uploaded, and their joined URLs are passed into the
				// final send.
				getShareUsers(userTopic);
				//先上传图片
				String topicImgs = uploadImagesToServer(userTopic);
				//然后发送到服务器，如果没有图片地址就为空串
				sendTopicToServer(userTopic,topicImgs);
			}
		}.start();
	}
	
	/**
	 * Compresses each attached file and uploads them in one batch, returning the returned URLs
	 * each followed by ";". For example, two uploads returning a and b give "a;b;". It returns an
	 * empty string when no file exists or the reply list is missing or empty.
	 */
	private String uploadImagesToServer(UserTopic userTopic){
		StringBuffer temp_string = new StringBuffer();
		List<File> fileList =  new ArrayList<File>();
		fileNameList = new ArrayList<String>();
		// Iterates over a copy, so taps that remove a photo during the upload cannot disturb the
		// loop.
		for (String img_url : new ArrayList<String>(imgUrlList)) {
			File img_file = new File(img_url);
			// Paths that no longer point to a regular file are skipped silently, so the upload can
			// hold fewer images than were shown.
			if (img_file.isFile() && img_file.exists()) {
				String md5 = BigFileMD5.getMD5(img_file);
				// The MD5 of the original file names the compressed copy and the reported file
				// name.
				fileList.add(ImageCompressUtil.getSmallImageFile(img_file.getPath(),md5));
				fileNameList.add(md5 + ".jpg");
			}
		}
		// The request is signed with a digest computed by ParamTools from the username and a fixed
		// suffix.
		String digest = ParamTools.getdigest(username + "$2");
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("username", username);
		param.put("ishead", "2");
		param.put("digest", digest);
		// Checked after the parameters are built; with no files, no network call is made.
		if(fileList.isEmpty()){
			return "";
		}
		JSONObject result = RetrofitTools.fileBatchUpload(param, fileList);
		if(result.get("list") != null){
			JSONArray temp_array = result.getJSONArray("list");
			if(temp_array == null || temp_array.size() == 0)
				return "";
			for(Object obj : temp_array){
				JSONObject obj_path = (JSONObject) obj;
				temp_string.append(obj_path.getString("httpico"));
				temp_string.append(";");
			}
		}
		return temp_string.toString();
	}

	/**
	 * 获取分享者
	 * 
	 * @param topic
	 *            说说
	 */
	private void getShareUsers(UserTopic topic) {
		// Precedence: a nonzero moreFlag (4, 3, 2, then 1) wins, then both checkboxes give
		// allUser, then fans only, then friends only. Otherwise the post is onlyMe unless a room
		// is ticked, which makes it whoCanSee with the room members.
		String shareUser = "";
		if (moreFlag == 4) {
			FRIEND_TYPE = "allUser";
		} else if (moreFlag == 3) {
			FRIEND_TYPE = "onlyMe";
		} else if (moreFlag == 2) {
			FRIEND_TYPE = "whoCanSee";
			// For flags 2 and 1, the picker's list is used as is, and FRIEND_TYPE alone tells the
			// server whether it includes or excludes those users.
			shareUser = FRIEND_USER_LIST;
		} else if (moreFlag == 1) {
			FRIEND_TYPE = "whoNoSee";
			shareUser = FRIEND_USER_LIST;
		} else if (cb_friend.isChecked() && cb_fans.isChecked()) {
			FRIEND_TYPE = "allUser";
		} else if (cb_fans.isChecked()) {
			FRIEND_TYPE = "onlyFans";
		} else if (cb_friend.isChecked()) {
			FRIEND_TYPE = "onlyFriends";
		} else {
			FRIEND_TYPE = "onlyMe";
			if (room1_check.getVisibility() == View.VISIBLE) {
				FRIEND_TYPE = "whoCanSee";
				shareUser = "" + StringUtils.join(roomMemberName1List, ";");
			}
			if (room2_check.getVisibility() == View.VISIBLE) {
				FRIEND_TYPE = "whoCanSee";
				// Each later room's members are put in front of the list built so far. Ticking
				// room 1 with [a, b] and room 3 with [c] gives "c;a;b".
				shareUser = StringUtils.join(roomMemberName2List, ";")
						+ (shareUser.isEmpty() ? "" : ";" + shareUser);
			}
			if (room3_check.getVisibility() == View.VISIBLE) {
				FRIEND_TYPE = "whoCanSee";
				shareUser = StringUtils.join(roomMemberName3List, ";")
						+ (shareUser.isEmpty() ? "" : ";" + shareUser);
			}
		}
		// Reset, so the next publish falls back to the checkboxes unless the picker is used again;
		// FRIEND_TYPE and FRIEND_USER_LIST keep their last values.
		moreFlag = 0;
		topic.setShareUsers(shareUser);
	}

	/**
	 * Stores the image string on the post, wraps the record with the transcode, user and friend
	 * type, and sends it in a blocking call on the publish thread. A result of 1 posts message 1;
	 * anything else posts -1 with the server's reason.
	 */
	private void sendTopicToServer(UserTopic userTopic,String topicImgs){
		userTopic.getTopic().setImgUrls(topicImgs);
		//数据组装，传送到服务器
		JSONObject uploadTopic = new JSONObject();
		uploadTopic.put("transcode", 3001);
		uploadTopic.put("userTopic", userTopic);
		uploadTopic.put("utid", "");
		uploadTopic.put("userName", username);
		uploadTopic.put("friendType", FRIEND_TYPE);
		JSONObject result = RetrofitTools.dataTrans(uploadTopic
				.toJSONString());
		Log.i("AddThemeActivity", "insertTopicToServer Result:" + result);
		if (result.getInteger("result") == 1) {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = -1;
			// The server's reason is appended to a fixed failure prefix and shown as a long toast
			// by the handler.
			msg.obj = "发布失败，" + result.getString("reason");
			handler.sendMessage(msg);
		}
	}

	// 图片、卡片及可见范围的返回处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// The gallery branch does not check resultCode; a cancelled pick arrives with null
			// data and is ignored.
			String picPath = null;
			if (data != null) {
				Uri selectedImage = data.getData();
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(selectedImage, null, null, null,
						null);
				if (cursor == null) {
					Toast.makeText(this, "相片选择失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The index is -1 when the cursor has no row or no DATA column, so picPath
					// stays null and the "not found" toast is shown.
					int index = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : -1;
					if (index >= 0)
						picPath = cursor.getString(index);
					cursor.close();
					// The literal string "null" is treated the same as a missing path.
					if (picPath == null || picPath.equals("null")) {
						Toast.makeText(getApplicationContext(), "找不到图片",
								Toast.LENGTH_SHORT).show();
						// This return, like the one in the card branch, skips the
						// super.onActivityResult call at the end.
						return;
					}
					showAddImg(picPath);
				}
			}
			break;
		case PHOTO_REQUEST_TAKEPHOTO:
			// The path is rebuilt from imageName; the photo is added only when the camera reports
			// RESULT_OK.
			if (resultCode == RESULT_OK)
				showAddImg("/sdcard/LIM/img/" + imageName);
			break;
		case MORE_USER_REQUEST:// 更多人可见
			if (data != null) {
				// A missing extra gives 0, which means no override, and getShareUsers then uses
				// the checkboxes and rooms.
				moreFlag = data.getIntExtra("moreFlag", 0);
				if (moreFlag == 0) {
					isSelectMore = false;
				} else {
					if (moreFlag == 2 || moreFlag == 1) {
						// The lists are taken only for flags 2 and 1; for other flags the previous
						// lists stay in the static fields.
						FRIEND_USER_LIST = data.getStringExtra("friend_list");
						ALL_USER_LIST = data.getStringExtra("all_list");
					}
					isSelectMore = true;
				}
			}
			break;
		case CARD_REQUEST:
			if (data == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			// The "result" extra carries the chosen card as a JSON string.
			UserCardBean userCardInfo =  JSON.toJavaObject(JSON.parseObject(bundle.getString("result")), UserCardBean.class);
			ImageView topic_card_img = (ImageView) rl_card_panel
					.findViewById(R.id.topic_card_img);
			if(StringUtils.isNotEmpty(userCardInfo.getCardImg())){
				topic_card_img.setVisibility(View.VISIBLE);
				// cardImg may hold several URLs separated by ";"; only the first is shown. For
				// example, "x.jpg;y.jpg" shows x.jpg.
				String[] str = userCardInfo.getCardImg().split(";");
				showTopicImage(topic_card_img, str[0]);
			}

			if(StringUtils.isEmpty(userCardInfo.getCardImg())){
				topic_card_img.setVisibility(View.GONE);
			}
			
			TextView tv_topic_card_title = (TextView) rl_card_panel.findViewById(R.id.topic_tv_card_title);
			// An empty title or summary leaves whatever text the view already held.
			if (StringUtils.isNotEmpty(userCardInfo.getCardTitle())) {
				tv_topic_card_title.setText(userCardInfo.getCardTitle());
			}
			TextView tv_topic_card_content = (TextView) rl_card_panel.findViewById(R.id.topic_tv_card_content);
			if (StringUtils.isNotEmpty(userCardInfo.getSmallText())) {
				tv_topic_card_content.setText(userCardInfo.getSmallText());
			}
			
			cardId = userCardInfo.getCardId();
			rl_card_panel.setVisibility(View.VISIBLE);
			// Tapping the panel detaches the card: cardId returns to null, so a blank post without
			// photos is refused again.
			rl_card_panel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cardId = null;
					rl_card_panel.setVisibility(View.GONE);
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The URL is stored as the view's tag, and the download callback sets the bitmap only when the
	 * tag is still the same String object, which stops a late download from overwriting a newer
	 * image. A bitmap returned immediately by loadImage is shown at once.
	 */
	private void showTopicImage(ImageView imageView, final String url_avatar) {
		imageView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(imageView, url_avatar, 2,
					new ImageLoader.ImageDownloadedCallBack() {

						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	// 显示新添加的图片
	private void showAddImg(String path) {
		// An empty path is not recorded in the list, but a thumbnail view is still built for it.
		if (StringUtils.isNotEmpty(path)) {
			imgUrlList.add(path);
		}
		LinearLayout temp_layout = null;
		// Thumbnails are laid out in rows of up to four. The fifth photo starts a second row, and
		// the ninth a third.
		if (ll_photo_list.getChildCount() == 0) {
			temp_layout = new LinearLayout(this);
			ll_photo_list.addView(temp_layout);
		} else {
			temp_layout = (LinearLayout) ll_photo_list
					.getChildAt(ll_photo_list.getChildCount() - 1);
		}
		if (temp_layout.getChildCount() >= 4) {
			temp_layout = new LinearLayout(this);
			temp_layout.setOrientation(LinearLayout.HORIZONTAL);
			ll_photo_list.addView(temp_layout);
		}
		ImageView imgView = getImageView(path);
		temp_layout.addView(imgView);
	}

	/**
	 * Builds a square, center-cropped thumbnail for the photo at uri, and removes it from the list
	 * and the layout when tapped.
	 */
	private ImageView getImageView(final String uri) {
		final ImageView imgView = new ImageView(this);
		int rightMargin = 10;
		LayoutParams params = new LayoutParams(0, 0);
		// The side is a quarter of the container's measured width minus 20 px; a 1080 px container
		// gives 250 px squares with 10 px side and 20 px vertical margins.
		params.width = ll_photo_list.getMeasuredWidth() / 4 - 20;
		params.height = params.width;
		params.rightMargin = rightMargin;
		params.leftMargin = rightMargin;
		params.topMargin = 20;
		params.bottomMargin = 20;
		imgView.setLayoutParams(params);
		imgView.setScaleType(ScaleType.CENTER_CROP);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads the image bounds; the sample size is then the height divided
		// by 200, truncated and at least 1. For example, 3000 px high gives 15, and 150 px gives
		// 0, which becomes 1.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
		options.inJustDecodeBounds = false;
		int mHeight = options.outHeight;
		int resizeScale = (int) ((float) mHeight / 200);
		if (resizeScale <= 0) {
			resizeScale = 1;
		}
		options.inSampleSize = resizeScale;
		bitmap = BitmapFactory.decodeFile(uri, options);
		// Crops the decoded bitmap to exactly the view size; OPTIONS_RECYCLE_INPUT lets
		// ThumbnailUtils recycle the larger decoded bitmap.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, params.width,
				params.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		imgView.setImageBitmap(bitmap);
		imgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the first entry equal to this path and detaches the view from whichever
				// row holds it; the remaining thumbnails are not reflowed into other rows.
				imgUrlList.remove(uri);
				for (int i = 0; i < ll_photo_list.getChildCount(); i++) {
					LinearLayout temp_layout = (LinearLayout) ll_photo_list
							.getChildAt(i);
					temp_layout.removeView(imgView);
				}
			}
		});
		return imgView;
	}

	/**
	 * Follows the same tag-and-callback rules as showTopicImage, using the avatar loader for room
	 * member avatars.
	 */
	private void showUserAvatar(ImageView imageView, final String url_avatar) {
		Log.i("avatar", "" + url_avatar);
		imageView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(imageView, url_avatar,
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
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft input mode is not already the hidden
		// state and some view holds focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Click handler bound from the layout; it closes the screen without setting a result.
	 */
	@SuppressWarnings("unused")
	public void back(View view) {
		this.finish();
	}

	/**
	 * 更多人可见
	 * 
	 * @param view
	 */
	@SuppressWarnings("unused")
	public void moreWhoCanSee(View view) {
		// 隐藏前面选中的
		room1_check.setVisibility(View.GONE);
		// All room ticks and both checkboxes are cleared before the picker opens, so only the
		// picker's returned flag decides visibility unless the user ticks them again.
		room2_check.setVisibility(View.GONE);
		room3_check.setVisibility(View.GONE);
		cb_friend.setChecked(false);
		cb_fans.setChecked(false);
		Intent intent = new Intent(AddTopicActivity.this,
				WhoCanSeeActivity.class);
		startActivityForResult(intent, MORE_USER_REQUEST);

	}
}
