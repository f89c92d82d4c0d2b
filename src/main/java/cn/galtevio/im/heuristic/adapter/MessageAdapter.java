/*
 * Renders a chat conversation as list rows, one row per UserTalk. The row layout is picked from
 * the message type and from whether the sender is the current user. getView builds a fresh row and
 * a ViewHolder for every call, hands them to a per-type handler, then sets the timestamp, the
 * sender name, the avatar and the avatar click actions. Card rows and avatar clicks do their
 * lookups on worker threads and post the results to the shared handler, which updates views and
 * starts activities. The constructor must receive an Activity, and it registers itself in
 * VoicePlayClickListener.adapter.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.VoicePlayClickListener;
import cn.galtevio.im.heuristic.take.ChatActivity;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;
import cn.galtevio.im.heuristic.take.ShowNormalFileActivity;
import cn.galtevio.im.heuristic.take.UserInfoActivity;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.ImageUtils;
import cn.galtevio.im.heuristic.utils.SmileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 成员消息的adapter
 * 
 */
public class MessageAdapter extends BaseAdapter {

	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video/";

	/**
	 * Set from SystemInit at the start of every getView. createViewByMessage and the per-type
	 * handlers read it, so it must be assigned before they run.
	 */
	private String myName = null;

	/**
	 * Bound to the looper of the thread that constructs the adapter. It is the only path by which
	 * worker threads touch views or start activities: what 1 fills a card row from the holder in
	 * msg.obj, what 2 starts the Intent in msg.obj, and what -1 toasts the reason carried in the
	 * data Bundle.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){

				final ViewHolder viewHolder = (ViewHolder) msg.obj;

				// The card image field can hold several entries separated by ";", and only the
				// first is shown. For example "a.png;b.png" displays "a.png". An empty field hides
				// the image view instead.
				if (StringUtils.isNotEmpty(viewHolder.card.getCardImg())) {
					viewHolder.chat_card_img.setVisibility(View.VISIBLE);
					showUserAvatar(viewHolder.chat_card_img, viewHolder.card.getCardImg()
							.split(";")[0]);
				} else {
					viewHolder.chat_card_img.setVisibility(View.GONE);
				}

				viewHolder.chat_tv_card_title
						.setText(viewHolder.card.getCardTitle());
				viewHolder.chat_tv_card_content.setText(viewHolder.card
						.getSmallText());

				viewHolder.chat_rl_card_panel
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent(
										inflater.getContext(),
										ShowCardTextActivity.class);
								// The card id is turned into a String by concatenation, so
								// ShowCardTextActivity receives it as a string extra and not as a
								// number.
								intent.putExtra("cardId",
										""+viewHolder.card.getCardId());
								intent.putExtra("cardTitle",
										viewHolder.card.getCardTitle());

								inflater.getContext().startActivity(
										intent);
							}
						});

			}
			// Posted by the avatar click thread, so startActivity runs on the handler's thread
			// instead of the worker.
			if(msg.what==2){
				Intent intent = (Intent) msg.obj;
				inflater.getContext().startActivity(
						intent);
			}

			// Sent by handleCardMessage when the card request does not return result 1.
			if(msg.what==-1){

				Bundle data = msg.getData();

				Toast.makeText(
						inflater.getContext()
								.getApplicationContext(),
								data.getString("reason"), Toast.LENGTH_LONG)
						.show();
			}

		}

	};

	private LayoutInflater inflater;
	private Context context;
	private Activity activity;
	private boolean isGroupChat;
	private List<UserTalk> list;
	private AvatarLoader avatarLoader;
	private ImageLoader imageLoader;
	
	public MessageAdapter(Context context, List<UserTalk> list, int chatType) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The cast throws ClassCastException for a non-Activity context. The activity field is
		// used to launch ShowBigImageActivity from image clicks.
		this.activity = (Activity) context;
		// Only chatType 2 counts as a group chat; every other value is handled as a one-to-one
		// chat.
		this.isGroupChat = chatType == 2;
		// The caller's list is kept by reference, so later changes to it appear after refresh() or
		// another notify.
		this.list =  list;
		this.avatarLoader = new AvatarLoader(context);
		this.imageLoader = new ImageLoader(context);
		// Static field, so VoicePlayClickListener always sees the most recently constructed
		// adapter.
		VoicePlayClickListener.adapter = this;
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when messages are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserTalk message = (UserTalk) getItem(position);
		Log.i("usertalk",message.toString());
		// A new holder is made on every call and convertView is never reused. Each bind therefore
		// inflates a whole new row.
		final ViewHolder holder = new ViewHolder();// 首先获得布局对象和一些属性值。

		myName =  SystemInit.getCurrentUsername();//获取当前用户名
		// isReceive is true whenever the sender differs from the current user. It decides whether
		// the sender's nick is shown in group chats.
		holder.isReceive = !myName.equals(message.getFromusername());

		// The findViewById calls below assume this layout contains the ids listed for its type.
		// Views missing from the layout come back null.
		View rowView = createViewByMessage(message);
		// 按类型进行处理
		switch (message.getMsgtype()) {
		case 0:
			holder.pb = (ProgressBar) rowView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) rowView.findViewById(R.id.msg_status);
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);
			holder.tv = (TextView) rowView.findViewById(R.id.tv_chatcontent);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);
			handleTextMessage(message, holder, position);
			break;
		// Card rows never look up staus_iv. handleCardMessage only touches pb, so the card row
		// does not need it.
		case 6:
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);
			holder.chat_rl_card_panel = (RelativeLayout) rowView
					.findViewById(R.id.chat_rl_card_panel);
			holder.chat_card_img = (ImageView) rowView
					.findViewById(R.id.chat_card_img);
			holder.chat_tv_card_title = (TextView) rowView
					.findViewById(R.id.chat_tv_card_title);
			holder.chat_tv_card_content = (TextView) rowView
					.findViewById(R.id.chat_tv_card_content);
			holder.pb = (ProgressBar) rowView.findViewById(R.id.pb_sending);
			handleCardMessage(message, holder);
			break;
		// For pictures, tv is the percentage label and pb is the upload progress bar.
		// handleImageMessage hides both at the start.
		case 2:
			// 图片
			holder.iv = ((ImageView) rowView.findViewById(R.id.iv_sendPicture));
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);

			holder.tv = (TextView) rowView.findViewById(R.id.percentage);
			// 进度条控件
			holder.pb = (ProgressBar) rowView.findViewById(R.id.progressBar);
			// 发送标志
			holder.staus_iv = (ImageView) rowView.findViewById(R.id.msg_status);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);

			handleImageMessage(message, holder, position, rowView);

			break;

		case 3:
			holder.iv = ((ImageView) rowView.findViewById(R.id.iv_voice));
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);
			holder.tv = (TextView) rowView.findViewById(R.id.tv_length);
			holder.pb = (ProgressBar) rowView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) rowView.findViewById(R.id.msg_status);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);
			holder.iv_read_status = (ImageView) rowView
					.findViewById(R.id.iv_unread_voice);

			handleVoiceMessage(message, holder);
			break;

		case 5:
			// 这里是文件部分，要显示文件名和文件大小
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);
			holder.tv_file_name = (TextView) rowView
					.findViewById(R.id.tv_file_name);
			holder.tv_file_size = (TextView) rowView
					.findViewById(R.id.tv_file_size);
			holder.pb = (ProgressBar) rowView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) rowView.findViewById(R.id.msg_status);
			holder.tv_file_download_state = (TextView) rowView
					.findViewById(R.id.tv_file_state);
			holder.ll_container = (LinearLayout) rowView
					.findViewById(R.id.ll_file_container);
			// 显示下载百分比
			holder.tv = (TextView) rowView.findViewById(R.id.percentage);

			handleFileMessage(message, holder);
			break;

		// Types 4 and 1 get their own layouts but only the avatar and the name are bound; none of
		// their content is filled in.
		case 4:
		case 1:
			holder.head_iv = (ImageView) rowView.findViewById(R.id.iv_userhead);
			holder.tv_userId = (TextView) rowView.findViewById(R.id.tv_userid);
			break;

		default:
			break;
		}
		// 对话框时间显示控制
		TextView timestamp = (TextView) rowView.findViewById(R.id.timestamp);
		// if the day of the message is equal to the day of the previous message
		// it didn't need to be show

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The first row always shows the full date and time, because there is no earlier message
		// to compare with.
		if (position == 0) {
			timestamp.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(message.getTime())));
			timestamp.setVisibility(View.VISIBLE);
		} else {
			UserTalk preMessage = (UserTalk) getItem(position - 1);
			// day holds the previous message's date and preday holds this message's date, whatever
			// the names suggest.
			String day = formatter.format(preMessage.getTime());
			String preday = formatter.format(message.getTime());
			// 间隔5分钟以上显示时间戳
			if (preday.equals(day)) {
				long dvalue = message.getTime() - preMessage.getTime();
				// Integer division by 300000 ms counts whole five-minute blocks. A gap of 299000
				// ms gives 0, so the stamp is hidden; 300000 ms gives 1, so HH:mm:ss is shown. A
				// negative gap of less than five minutes also truncates to 0.
				long minute = dvalue / (1000 * 60 * 5);
				if (minute == 0) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(new SimpleDateFormat("HH:mm:ss")
							.format(new Date(message.getTime())));
					timestamp.setVisibility(View.VISIBLE);
				}
			} else {
				// 显示日期
				timestamp.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(message.getTime())));
				timestamp.setVisibility(View.VISIBLE);
			}
		}
		// Only received messages in group chats get the sender's nick; in every other case
		// tv_userId keeps its layout text.
		if (isGroupChat && holder.isReceive) {
			// in group chat, and message which is received need to show user
			// nick
			// set user nick
			holder.tv_userId.setText(message.getFromnickname());
		}
		String fromusername = message.getFromusername();
		// The part before "@" is kept, so "alice@host" becomes "alice". A null or empty name is
		// left unchanged.
		if(StringUtils.isNotEmpty(fromusername))
			fromusername = fromusername.split("@")[0];
		// 加载用户头像
		String avater = message.getFromavatar();
		Log.i("avater",String.valueOf(avater));
		// The tag is set before loading so the callback can check whether this view still belongs
		// to this avatar. Rows are rebuilt often, so a late download could otherwise land on the
		// wrong view.
		holder.head_iv.setTag(avater);
		if (avater != null) {
			if (!avater.equals("")) {
				// A non-null return is shown at once. The callback covers a bitmap that is
				// delivered later.
				Bitmap bitmap = avatarLoader.loadImage(holder.head_iv,
						avater, new AvatarLoader.ImageDownloadedCallBack() {

							@Override
							public void onImageDownloaded(ImageView imageView,
									Bitmap bitmap) {
								// This is a reference comparison, and it matches because the tag
								// was set to the very same String object captured here.
								if (imageView.getTag() == avater) {
									imageView.setImageBitmap(bitmap);
								}
							}

						});
				if (bitmap != null)
					holder.head_iv.setImageBitmap(bitmap);
			}
		}

		// A final copy of the stripped username is made so the anonymous listeners below can
		// capture it.
		final String f = fromusername;
		holder.head_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The user lookup runs on a worker thread, and the finished intent goes back
				// through the handler with what 2.
				new Thread(){
					public void run() {
						UserInfoBean userInfoBean = UserPage.getUserInfoByUsername(f);
						Intent intent = null;
						// A null lookup result falls back to UserInfoActivity. Only the first
						// Intent assignment belongs to the else branch; the putExtra and send
						// lines run for both activities.
						if(userInfoBean != null && 1 == userInfoBean.getIsDepartment())
							intent = new Intent(inflater.getContext(), DepartmentInfoActivity.class);
						else
						// check user profile
							intent = new Intent(inflater.getContext(), UserInfoActivity.class);
							intent.putExtra("username", f);
							if(isGroupChat){
								intent.putExtra("roomName", message.getRoomname());
							}
							Message msg = handler.obtainMessage(); 
							msg.what = 2;
							msg.obj = intent;
							handler.sendMessage(msg);
					}
				}.start();
			}
		});
		// A long press in a group chat records the nick-to-username pair and adds "@nick" to
		// ChatActivity's input. The cast requires group chats to be hosted by ChatActivity.
		if(isGroupChat){
			holder.head_iv.setLongClickable(true);
			holder.head_iv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					ChatActivity activity = (ChatActivity)MessageAdapter.this.context;
					activity.setUserNickMap(message.getFromnickname(), f);
					activity.addSingleNoticeText("@"+message.getFromnickname());
					return true;
				}
			});
		}
		return rowView;
	}

	/**
	 * Each type has a sent and a received layout, chosen by comparing the sender with myName.
	 * Unknown types fall back to the text layouts. Rows are inflated with a null parent, so the
	 * list attaches its own layout params later.
	 */
	private View createViewByMessage(UserTalk message) {
		switch (message.getMsgtype()) {
		
		case 0:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_message, null) : inflater.inflate(
					R.layout.row_received_message, null);
		case 2:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_picture, null) : inflater.inflate(
					R.layout.row_received_picture, null);
		case 6:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_card, null) : inflater.inflate(
					R.layout.row_received_card, null);
		case 3:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_voice, null) : inflater.inflate(
					R.layout.row_received_voice, null);
		case 5:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_file, null) : inflater.inflate(
					R.layout.row_received_file, null);
		case 4:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_video, null) : inflater.inflate(
					R.layout.row_received_video, null);
		case 1:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_location, null) : inflater.inflate(
					R.layout.row_received_location, null);
		default:
			return myName.equals(message.getFromusername()) ? inflater.inflate(
					R.layout.row_sent_message, null) : inflater.inflate(
					R.layout.row_received_message, null);
		}
	}

	/**
	 * 文本消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleTextMessage(UserTalk message, ViewHolder holder,
			final int position) {
		
		String msgcontent = message.getMsgcontent();
		// 设置文本
		Spannable span = SmileUtils.getSmiledText(context, msgcontent);
		// 设置内容
		holder.tv.setText(span, TextView.BufferType.SPANNABLE);
		
		// takestate 0 (sending) shows the progress bar, and 2 (failed) shows the status icon.
		// States 1 and 3 hide both. Any other value leaves the layout's defaults, and the null
		// checks cover layouts without these views.
		switch (message.getTakestate()) {
		case 0:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.VISIBLE);
			}
			if (holder.staus_iv != null) {
				holder.staus_iv.setVisibility(View.GONE);
			}
			break;
		case 1:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			if (holder.staus_iv != null) {
				holder.staus_iv.setVisibility(View.GONE);
			}
			break;
			// message send fail
		case 2:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			if (holder.staus_iv != null) {

				holder.staus_iv.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			if (holder.staus_iv != null) {
				holder.staus_iv.setVisibility(View.GONE);
			}
			break;
		}

	}

	/**
	 * 语音消息
	 * 
	 * @param message
	 * @param holder
	 */
	private void handleVoiceMessage(UserTalk message, ViewHolder holder) {

		// Computed afresh from SystemInit, giving the same answer as comparing with myName. The
		// VoicePlayClickListener receives the row's views, this adapter and the direction.
		boolean isSend = SystemInit
				.getCurrentUsername()
				.equals(message
						.getFromusername());
		holder.iv.setOnClickListener(new VoicePlayClickListener(
				message, holder.iv, holder.iv_read_status, holder.tv,
				this, isSend));

		// When this message is the one VoicePlayClickListener is playing, the row shows the
		// animated icon and starts it. Because rows are rebuilt on every bind, the animation
		// restarts each time the list redraws.
		if (VoicePlayClickListener.playingId == message.getId() && VoicePlayClickListener.isPlaying) {
			if(myName.equals(message.getFromusername())){
				holder.iv.setImageResource(R.drawable.voice_to_icon);
			}else{
				holder.iv.setImageResource(R.drawable.voice_from_icon);
			}
			
			// The cast assumes voice_to_icon and voice_from_icon are animation-list drawables.
			final AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv
					.getDrawable();
			voiceAnimation.start();
		} else {
			if (isSend) {
				holder.iv
						.setImageResource(R.drawable.chatto_voice_playing);
			} else {
				holder.iv
						.setImageResource(R.drawable.chatfrom_voice_playing);
			}
		}

		// The unread marker applies only to received voice messages; takestate 3 counts as
		// listened and hides it.
		if (!myName.equals(message.getFromusername())) {
			if (message.getTakestate() == 3) {
				if (holder.iv_read_status != null) {
					holder.iv_read_status.setVisibility(View.INVISIBLE);
				}
			} else {
				if (holder.iv_read_status != null) {
					holder.iv_read_status.setVisibility(View.VISIBLE);
				}
			}
		}

		// Voice rows never show a sending indicator or status icon, whatever their takestate is.
		if (holder.pb != null) {
			holder.pb.setVisibility(View.GONE);
		}
		if (holder.staus_iv != null) {
			holder.staus_iv.setVisibility(View.GONE);
		}
	}

	/**
	 * The message content is the card id. A request with transcode 3010 and that id is sent
	 * through RetrofitTools.dataTrans, which returns its result synchronously on this worker
	 * thread. On result 1 the "card" object is parsed into UserCardBean and stored in the holder,
	 * then posted with what 1. Any other result posts what -1 with the server's "reason".
	 */
	private void handleCardMessage(final UserTalk ut, final ViewHolder holder) {
		// 后台线程获取名片内容，结果交给handler显示
		new Thread() {
			public void run() {

				JSONObject mjo = new JSONObject();//定义json对象
				mjo.put("transcode", Integer.valueOf(3010));
				mjo.put("cardId", ut.getMsgcontent());
				JSONObject resultjo = RetrofitTools.dataTrans(mjo.toJSONString());
				if (resultjo.getInteger("result").intValue() == 1) {

					// The holder is written on the worker thread and read only after the handler
					// receives the message. The message queue is what orders the write before the
					// read.
					holder.card = JSON.toJavaObject(resultjo.getJSONObject("card"),
							UserCardBean.class);

					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = holder;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = -1;//-1表示为文本结果
					Bundle data = new Bundle();//用于存放数据
					data.putString("reason",resultjo.getString("reason"));
					msg.setData(data);
					handler.sendMessage(msg);

				}
			}

		}.start();

		// Only takestate 0 shows the progress bar, and the other listed states hide it. The bar is
		// set right away, while the card content arrives later through the handler.
		switch (ut.getTakestate()) {
		case 0:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (holder.pb != null) {
				holder.pb.setVisibility(View.GONE);
			}
			break;
		}
	}

	/***
	 * 图片消息
	 * 
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 * @param convertView
	 */
	private void handleImageMessage(final UserTalk message, final ViewHolder holder,
			final int position, final View convertView) {
		// The progress bar is tagged with the row position. Both the bar and the percentage start
		// hidden, and no other step in this method shows them again.
		holder.pb.setTag(position);
		holder.pb.setVisibility(View.GONE);
		holder.tv.setVisibility(View.GONE);

		// Without a local path, the picture view keeps whatever the layout shows and no click
		// action is set.
		if (message.getPath() == null) {
			return;
		}

		File file = new File(message.getPath());

		// Received pictures are always loaded from the attachment URL. A click opens the large
		// view with method "0".
		if (!myName.equals(message.getFromusername())) {
			// 接收的消息
			if (message.getAttachfile() != null) {

				Log.i( "message.getAttachfile()",message.getAttachfile());
				showpicLoad(holder.iv, message.getAttachfile());
				holder.iv.setClickable(true);
				holder.iv.setOnClickListener(new onImageOnclickListener(message));
			}
			return;
		} else {

			// This check is always true here, since the outer else already means the current user
			// sent the message.
			if (myName.equals(message.getFromusername())) {
				// The click action is wired only when the local file exists, and it opens the
				// large view with method "1" and the attachment URL.
				if (file.exists()) {
					holder.iv.setClickable(true);
					holder.iv
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									System.err.println("image view on click");
									Intent intent = new Intent(activity, ShowBigImageActivity.class);
									String attachfile = message.getAttachfile();
									intent.putExtra("method", "1");
									intent.putExtra("imgUrl", attachfile);
									activity.startActivity(intent);
								}
							});
				}

				String path = message.getPath();

				// The local copy is preferred. When it is missing, the image is fetched from the
				// attachment URL through showpicLoad.
				if (path != null && new File(path).exists()) {
					Bitmap bitmapTemp =	ImageUtils.getLoacalBitmap(path);

					holder.iv.setImageBitmap(bitmapTemp);
				} else {
					showpicLoad(holder.iv, message.getAttachfile());
				}
			}
			return;
		}
	}

	/**
	 * Click handler for received pictures. It keeps the message and opens ShowBigImageActivity
	 * with its attachment URL and method "0".
	 */
	private class onImageOnclickListener implements View.OnClickListener {

		private UserTalk message;

		public onImageOnclickListener(UserTalk message2) {

			message = message2;
		}

		@Override
		public void onClick(View v) {
			System.err.println("image view on click");
			Intent intent = new Intent(activity, ShowBigImageActivity.class);
			intent.putExtra("imgUrl", message.getAttachfile());
			intent.putExtra("method", "0");
			Log.i( "message.getAttachfile()",message.getAttachfile());
			activity.startActivity(intent);
		}
	};

	/**
	 * This is the same tag-then-load pattern as the avatar code, but it uses imageLoader for
	 * message pictures.
	 */
	private void showpicLoad(ImageView head_iv, String url_avatar) {
		head_iv.setTag(url_avatar);
		if (url_avatar != null) {
			if (!url_avatar.equals("")) {
				Bitmap bitmap = imageLoader.loadImage(head_iv, url_avatar,1,
						new ImageLoader.ImageDownloadedCallBack() {

							@Override
							public void onImageDownloaded(ImageView imageView,
									Bitmap bitmap) {
								if (imageView.getTag() == url_avatar) {
									imageView.setImageBitmap(bitmap);
								}
							}

						});
				if (bitmap != null){
					head_iv.setImageBitmap(bitmap);
				}
			}
		}
	}

    /**
     * For file rows, getPath is shown as the file name and getVlength as the size. The size is
     * formatted only when the whole string is digits: "2048" is parsed and converted, while "" or
     * "12kb" leaves the size blank.
     */
    private void handleFileMessage(final  UserTalk message, final ViewHolder holder) {
		if (myName.equals(message.getFromusername())) {
			final String filePath = message.getAttachfile();
			holder.tv_file_name.setText(message.getPath());
			if (message.getVlength().matches("[0-9]+")) {
				holder.tv_file_size.setText(FileUtil.convertFileSize(Long.parseLong(message.getVlength())));
			} else {
				holder.tv_file_size.setText("");
			}
			// Both branches start the same intent, so the file check does not change the result.
			// Sent files open with method "0", and received files use method "1".
			holder.ll_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File ff  = new File("/sdcard/LIM/file/" + message.getPath());
					if(ff.exists()) {
						context.startActivity(
								new Intent(context, ShowNormalFileActivity.class)
										.putExtra("fileurl", message.getAttachfile())
										.putExtra("method","0"));
					}
					else{
						context.startActivity(
								new Intent(context, ShowNormalFileActivity.class)
										.putExtra("fileurl", message.getAttachfile())
										.putExtra("method","0"));
					}
				}
			});
			Log.i("message.getTakestate()", message.getTakestate()+"");
			// In the sending state the percentage and bar follow getProgress; for example, 42
			// shows "42%" with the bar at 42. A failed send shows the status icon. Unlike text
			// rows, the hidden views here use INVISIBLE, so they keep their space in the layout.
			switch (message.getTakestate()) {
				// 正在发送的过程中
				case 0:
					Log.i("message.getTakestate()", "有执行1"+message.getTakestate());
					holder.staus_iv.setVisibility(View.GONE);
					holder.pb.setVisibility(View.VISIBLE);
					holder.tv.setVisibility(View.VISIBLE);
					holder.pb.setVisibility(View.VISIBLE);
					holder.tv.setVisibility(View.VISIBLE);
					holder.tv.setText(message.getProgress() + "%");
					holder.pb.setProgress(message.getProgress());
					break;
				// message send success
				case 1:
					holder.pb.setVisibility(View.INVISIBLE);
					holder.tv.setVisibility(View.INVISIBLE);
					holder.staus_iv.setVisibility(View.INVISIBLE);
					break;
				// message send fail
				case 2:

					holder.staus_iv.setVisibility(View.VISIBLE);
					holder.pb.setVisibility(View.INVISIBLE);
					holder.tv.setVisibility(View.INVISIBLE);
					break;
				case 3:
					holder.pb.setVisibility(View.INVISIBLE);
					holder.tv.setVisibility(View.INVISIBLE);
					holder.staus_iv.setVisibility(View.INVISIBLE);
					break;

			}
		} else {
			System.err.println("it is receive msg");
			holder.tv_file_name.setText(message.getPath());
			if (message.getVlength().matches("[0-9]+")) {
				holder.tv_file_size
						.setText(FileUtil.convertFileSize(Long.parseLong(message.getVlength())));
			} else {
				holder.tv_file_size.setText("");
			}
				// The download label depends only on whether /sdcard/LIM/file/ plus the message
				// path exists. "已下载" means downloaded and "未下载" means not downloaded.
				File file  = new File("/sdcard/LIM/file/"+message.getPath());
				if (file.exists()){
					holder.tv_file_download_state.setText("已下载");
				}else{
					holder.tv_file_download_state.setText("未下载");
				}
			holder.ll_container.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							File ff  = new File("/sdcard/LIM/file/"+message.getPath());
							if(ff.exists()) {
								context.startActivity(
										new Intent(context, ShowNormalFileActivity.class)
												.putExtra("fileurl", message.getAttachfile())
												.putExtra("method","1"));

							}else{
								context.startActivity(
										new Intent(context, ShowNormalFileActivity.class)
												.putExtra("fileurl", message.getAttachfile())
												.putExtra("method","1"));
							}
						}
					});
		}
	}

	/**
	 * Shows the card image through avatarLoader with FIT_CENTER scaling. It uses the same tag
	 * check so a late download only lands on the view it was meant for.
	 */
	private void showUserAvatar(ImageView head_iv, String url_avatar) {
		head_iv.setTag(url_avatar);
		head_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (url_avatar != null){
			if (!url_avatar.equals("")) {
				Bitmap bitmap = avatarLoader.loadImage(head_iv,
						url_avatar,
						new AvatarLoader.ImageDownloadedCallBack() {
							@Override
							public void onImageDownloaded(ImageView imageView,
									Bitmap bitmap) {
								if (imageView.getTag() == url_avatar) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
				if(bitmap != null){
					head_iv.setImageBitmap(bitmap);
				}
				  
			}
		}
	}

	/**
	 * Holds the views found for one row. Being a static class, it carries no reference to the
	 * adapter, and it is passed to the handler as msg.obj.
	 */
	public static class ViewHolder {
		ImageView head_iv;
		ImageView iv;
		TextView tv;
		ProgressBar pb;
		ImageView staus_iv;
		ImageView iv_read_status;// 是否已读标识
		TextView tv_userId;
		ImageView playBtn;
		TextView timeLength;
		TextView size;
		
		LinearLayout container_status_btn;
		LinearLayout ll_container;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_download_state;
		TextView tv_delivered;
		TextView tv_ack;
		ImageView chat_card_img;
		TextView chat_tv_card_title;
		TextView chat_tv_card_content;
		/**
		 * Filled by the card worker thread, then read by the handler when it fills the card row.
		 */
		UserCardBean card;
		RelativeLayout chat_rl_card_panel;
		/**
		 * Set in getView before any handler runs.
		 */
		boolean isReceive;

	}

	/**
	 * Swaps in a new list by reference and redraws at once. The old list is no longer read.
	 */
	public void setUtList(List<UserTalk> utList) {
		this.list = utList;
		notifyDataSetChanged();
	}
	
}
