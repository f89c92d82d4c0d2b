/*
 * Lists the files and cards exchanged in a one-to-one chat or a room, grouped by month. onCreate
 * reads a username or roomId and loads the matching messages from UserTalkDao, preferring the
 * room. doDataMap collects card ids from message type 6 on a worker thread and asks RetrofitTools
 * for their details. It then builds chatFileMapList and posts 1, and the handler attaches a
 * ChatFileAdapter; failures post -1 with text for a toast. chatFileMapList is filled on the worker
 * thread and read by the handler only after message 1.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.ChatFileAdapter;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChatFileActivity extends Activity {

	private ImageLoader imageLoader;
	private ListView lv_chat_file_list;

	private String username;
	private String roomId;

	private UserTalkDao userTalkDao;

	/**
	 * Each element is a map with a single "yyyy-MM" key whose list holds UserCardBean objects and
	 * attachfile values, in message order.
	 */
	private List<Map<String, List<Object>>> chatFileMapList;

	private ChatFileAdapter chatFileAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_file);

		username = getIntent().getStringExtra("username");
		roomId = getIntent().getStringExtra("roomId");
		chatFileMapList = new ArrayList<>();

		userTalkDao = new UserTalkDao(this);

		// With neither extra set, the screen returns before finding the list view or loading
		// anything.
		if (StringUtils.isEmpty(username) && StringUtils.isEmpty(roomId)) {
			return;
		}

		imageLoader = new ImageLoader(this);

		lv_chat_file_list = (ListView) findViewById(R.id.lv_chat_file_list);
		List<UserTalk> utList;

		if (StringUtils.isNotEmpty(roomId)) {
			utList = userTalkDao.getRoomChatFileMessagesList(SystemInit.getCurrentUsername(), roomId);

		} else {
			utList = userTalkDao.getSingleChatFileMessagesList(SystemInit.getCurrentUsername(), username,
					SystemInit.getCurrentUsername());
		}

		doDataMap(utList);
	}

	private void doDataMap(final List<UserTalk> utList) {
		
		new Thread() {
			@Override
			public void run() {
				List<String> cardIds = new ArrayList<>();
				for (UserTalk talk : utList) {
					// Type-6 messages carry a card id in msgcontent; all of their ids are sent in
					// one request.
					if(talk.getMsgtype() == 6){
						cardIds.add(talk.getMsgcontent());
					}
				}
				
				JSONObject param = new JSONObject();
				param.put("transcode", 3014);
				param.put("cardIds", cardIds);
				
				JSONObject result = RetrofitTools.dataTrans(param.toJSONString());
				
				Log.e("FragmentTopic", "getTopicsFromServer Result:" + result);

				try {
					if (result.getInteger("result") == 1) {
						
						// Without cardMap the thread returns without posting anything, so the list
						// stays empty and no toast appears.
						if (result.getJSONObject("cardMap") == null) {

							return;
						}
						
						JSONObject cardMap = result.getJSONObject("cardMap");
						
						
						Map<String, List<Object>> map = new HashMap<>();
						String yearAndMonth;
						
						// A new group starts whenever a message's month is not the current map's
						// single key, so consecutive months A, A, B give two groups, and A, B, A
						// give three.
						for (UserTalk talk : utList) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
							yearAndMonth = sdf.format(talk.getTime());
							
							if (map.get(yearAndMonth) == null ) {
								if (!map.isEmpty()) {
									chatFileMapList.add(map);
								}
								map = new HashMap<>();
								map.put(yearAndMonth, new ArrayList<>());
							}
							
							if(talk.getMsgtype() ==6){
								JSONObject js = cardMap.getJSONObject(talk.getMsgcontent());
								if (js == null) {
									continue;
								}
								// The server sends createTime as a nested object holding
								// milliseconds; it is set explicitly after the bean conversion.
								Long dateLong = js.getJSONObject("createTime").getLong("time");
								UserCardBean card = JSON.toJavaObject(js, UserCardBean.class);
								card.setCreateTime(new Date(dateLong));
								map.get(yearAndMonth).add(card);
								// Removing the entry means a later message with the same card id
								// finds nothing and is skipped.
								cardMap.remove(talk.getMsgcontent());
							}else{
								map.get(yearAndMonth).add(talk.getAttachfile());
							}

						}
						// Flushes the last group, which the loop itself never adds.
						if (!map.isEmpty()) {
							chatFileMapList.add(map);
						}
						handler.sendEmptyMessage(1);

					} else {
						handler.obtainMessage(-1, "卡片获取失败").sendToTarget();
					}
				} catch (Exception e) {
					// Any exception while reading the result, including a null response, is
					// reported through -1 with its message.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = -1;
					msg.obj = "卡片获取失败," +e.getMessage();
					handler.sendMessage(msg);
				}
			
			}
		}.start();

	}

	/**
	 * Runs on the main thread: -1 shows the text in msg.obj, and 1 builds the adapter from the
	 * finished list.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case -1:
				Toast.makeText(ChatFileActivity.this.getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG).show();
				break;
			case 1:
				chatFileAdapter = new ChatFileAdapter(ChatFileActivity.this, chatFileMapList);
				lv_chat_file_list.setAdapter(chatFileAdapter);
				break;

			}

		};
	};

	/**
	 * Applies a bitmap returned at once, and accepts a later download only while the view's tag is
	 * still this exact URL String.
	 */
	private void showImgAvatar(ImageView iamgeView, final String url_avatar) {
		iamgeView.setTag(url_avatar);
		iamgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(iamgeView, url_avatar,
					2, new ImageLoader.ImageDownloadedCallBack() {

						public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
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

	public void onResume() {
		
		super.onResume();
	};

	public void back(View view) {
		finish();
	}

}
