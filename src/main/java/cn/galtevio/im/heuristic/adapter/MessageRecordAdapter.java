/*
 * Binds a list of UserTalk chat records to list rows, choosing a sent or received layout for each
 * message type and filling it through one handler method per type. getView sets the shared myName
 * field first, then inflates the row, gathers its views into a fresh ViewHolder, and passes them
 * to that type's handler. It then decides whether to show a timestamp and wires the avatar. Card
 * lookups and avatar-click user lookups run on background threads and report back through the
 * adapter's Handler, which starts activities, fills card views or shows an error toast. Image and
 * avatar bitmaps come from loaders that may answer from cache at once, or later through a callback
 * that checks the view's tag.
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
 * 消息列表适配器
 * 
 */
public class MessageRecordAdapter extends BaseAdapter {

	/**
	 * Relative folder names for chat media, each ending in a slash so a file name can be appended
	 * directly.
	 */
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video/";


	/**
	 * Held by reference, so changes the owner makes to this list show up after refresh().
	 */
	private List<UserTalk> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The same object as context, cast in the constructor, and used to launch the big-image
	 * viewer.
	 */
	private Activity activity;

	private AvatarLoader avatarLoader;
	private ImageLoader imageLoader;

	/**
	 * Created when the adapter is constructed, so it runs on that thread's looper. Worker threads
	 * send it what=1 to fill a card row, what=2 to start a prepared Intent, and what=-1 to show
	 * the "reason" text as a long toast.
	 */
	private Handler handler = new Handler(){



		@Override
		public void handleMessage(Message message) {

			// obj carries the ViewHolder from the getView call that asked for the card, so the
			// data lands in that row's views.
			if(message.what == 1){
				ViewHolder holder =(ViewHolder) message.obj;

				// cardImg holds semicolon-separated images and only the first is shown; for
				// example "a.jpg;b.jpg" shows "a.jpg".
				showImage(holder.chat_card_img, holder.card.getCardImg().split(";")[0]);
				holder.chat_tv_card_title.setText(holder.card.getCardTitle());
				holder.chat_tv_card_content.setText(holder.card.getSmallText());
				holder.chat_rl_card_panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent it = new Intent(inflater.getContext(), ShowCardTextActivity.class);
						it.putExtra("cardId", holder.card.getCardId() + "");
						it.putExtra("cardTitle", holder.card.getCardTitle());
						inflater.getContext().startActivity(it);

					}
				});

			}
			if(message.what ==2){
				Intent it =(Intent) message.obj;
				inflater.getContext().startActivity(it);
			}
			if(message.what ==-1){
				Bundle bundle = message.getData();

				Toast.makeText(inflater.getContext().getApplicationContext(),
						bundle.getString("reason"),Toast.LENGTH_LONG).show();
			}


		}
	};




	/**
	 * Refreshed at the start of every getView call; createViewByMessage and the per-type handlers
	 * read it to tell sent rows from received ones.
	 */
	private String  myName ;

	/**
	 * The context must be an Activity, because it is cast to one here. The type argument is not
	 * read.
	 */
	public MessageRecordAdapter(Context context, List<UserTalk> msgList,int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		activity = (Activity) context;
		this.list = msgList;
		avatarLoader = new AvatarLoader(context);
		imageLoader = new ImageLoader(context);
		// Registers this adapter in a static slot of the voice listener, so the adapter
		// constructed most recently replaces any earlier one.
		VoicePlayClickListener.adapter=this;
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
		return position;
	}

	/**
	 * The passed convertView is replaced by a newly inflated row on every call, so the layout
	 * always matches the message type and sender. A new ViewHolder is built each time and is not
	 * stored on the view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserTalk message = (UserTalk) getItem(position);

		Log.i("usertalk",message.toString());

		ViewHolder holder = new ViewHolder();
		// This must run before createViewByMessage, which compares against myName.
		myName = SystemInit.getCurrentUsername();
		convertView = createViewByMessage(message);


		// Message types: 0 text, 1 location, 2 picture, 3 voice, 4 video, 5 file, 6 card. Each
		// case looks up only the views its layout provides before delegating.
		switch (message.getMsgtype()) {
		case 0:
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
			// 检查发送消息状态
			handleTextMessage(message, holder, position);
			break;
		case 2: //图像
			holder.iv = ((ImageView) convertView.findViewById(R.id.iv_sendPicture));
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);

			holder.tv = (TextView) convertView.findViewById(R.id.percentage);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.progressBar);

			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
			handleImageMessage(message, holder, position, convertView);
			break;
		case 3: //语音
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_voice);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_length);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
			holder.iv_read_status = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
			handleVoiceMessage(message, holder);
			break;
		case 5:
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.tv_file_download_state = (TextView) convertView.findViewById(R.id.tv_file_state);
			holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
			holder.tv = (TextView) convertView.findViewById(R.id.percentage);
			handleFileMessage(message, holder);
			break;
			case 6:
				holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.chat_rl_card_panel=(RelativeLayout)convertView.findViewById(R.id.chat_rl_card_panel);
				holder.chat_card_img=(ImageView)convertView.findViewById(R.id.chat_card_img);
				holder.chat_tv_card_title=(TextView)convertView.findViewById(R.id.chat_tv_card_title);
				holder.chat_tv_card_content=(TextView)convertView.findViewById(R.id.chat_tv_card_content);
				holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
				handleCardMessage(message, holder);
				break;
		// Location and video rows get only the avatar view; their content is not filled here.
		case 4:
		case 1:
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			break;
		default:
			break;
		}

		holder.tv_userId = (TextView)convertView.findViewById(R.id.tv_userid);
		TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The first row always shows the full date and time. Later rows compare their calendar day
		// with the previous row's.
		if (position == 0 ) {
			//取得时间
			timestamp.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getTime())));
			timestamp.setVisibility(View.VISIBLE);
		} else {
			UserTalk pervious = (UserTalk) getItem(position - 1);
			String previousTimestamp = simpleDateFormat.format(pervious.getTime());
			String timestampstr = simpleDateFormat.format(message.getTime());
			if(timestampstr.equals(previousTimestamp)){
				long pretime = pervious.getTime();
				long currenttime = message.getTime();
				// Integer division by five minutes in milliseconds. For example, 10:00:00 followed
				// by 10:04:59 gives 299000/300000 = 0, so the stamp is hidden; 10:05:00 gives 1
				// and shows "10:05:00".
				long length = (currenttime-pretime) / (1000 * 60 *5);
				if(length == 0){
					timestamp.setVisibility(View.GONE);
				}else{

					//取得时间
					timestamp.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(message.getTime())));
					timestamp.setVisibility(View.VISIBLE);
				}

			}else{
				//取得时间
				timestamp.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getTime())));
				timestamp.setVisibility(View.VISIBLE);
			}
		}

		String fromUsername = message.getFromusername();
		if(StringUtils.isNotEmpty(fromUsername)){
			// Keeps the part before "@"; for example, "user1@host" becomes "user1". The
			// sent/received checks elsewhere compare the unsplit name.
			fromUsername = fromUsername.split("@")[0];
		}

		String avatarPath = message.getFromavatar();
		Log.i("avater",String.valueOf(avatarPath));
		// The tag is the avatar string, which the loader callback later checks with reference
		// equality.
		holder.head_iv.setTag(avatarPath);
		if(StringUtils.isNotEmpty(avatarPath)){
			showUserAvatar(holder.head_iv, avatarPath);
		}
        final String fromUsername1 =fromUsername;
        holder.head_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user lookup runs off the calling thread. The finished Intent goes back
                // through the handler as what=2, so startActivity runs on the handler's thread.
                new Thread(){
                    @Override
                    public void run() {
                        Intent it = null;
                        UserInfoBean userInfoBean =  UserPage.getUserInfoByUsername(fromUsername1);

                        // Only a found user whose isDepartment equals 1 opens the department page;
                        // a null result falls back to the user page.
                        if(userInfoBean != null && 1 == userInfoBean.getIsDepartment().intValue()){
                            it = new Intent(inflater.getContext(), DepartmentInfoActivity.class);

                        }else {
                            it = new Intent(inflater.getContext(), UserInfoActivity.class);
                        }
                        it.putExtra("username",fromUsername1);
                        Message message =handler.obtainMessage();
                        message.what = 2;
                        message.obj = it;
                        handler.sendMessage(message);
                    }
                }.start();
            }
        });

		return convertView;
	}

	/**
	 * A sender name equal to myName picks the "sent" layout, and any other picks "received". Rows
	 * are inflated with a null parent, so the parent's layout params are not applied.
	 */
	private View createViewByMessage(UserTalk userTalk) {

		switch (userTalk.getMsgtype()) {
		case 0:
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_message, null) : inflater
					.inflate(R.layout.row_received_message, null);

			
		case 1: //位置
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_location, null)
					: inflater.inflate(R.layout.row_received_location, null);
			
		case 2: // 图片
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_picture, null)
					: inflater.inflate(R.layout.row_received_picture, null);

		case 3: // 语音
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_voice, null)
					: inflater.inflate(R.layout.row_received_voice, null);
		case 4: // 视频
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_video, null) : inflater
					.inflate(R.layout.row_received_video, null);
			
		case 5: //文件类型
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_file, null) : inflater
					.inflate(R.layout.row_received_file, null);
				case 6: //卡片类型
					return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_card, null): inflater
							.inflate(R.layout.row_received_card, null);
		// Unknown types fall back to the text layouts.
		default:
			return myName.equals(userTalk.getFromusername()) ? inflater.inflate(R.layout.row_sent_message, null) : inflater
					.inflate(R.layout.row_received_message, null);
		}
	}

	/**
	 * 文字消息
	 * 
	 */
	private void handleTextMessage(UserTalk message, ViewHolder holder, final int position) {
        // SmileUtils turns the raw content into a Spannable, so emoticon markup shows as images.
        String smile = message.getMsgcontent();
		Spannable span = SmileUtils.getSmiledText(context,smile);
		// 设置内容
		holder.tv.setText(span, TextView.BufferType.SPANNABLE);
		// takestate 0 shows the sending spinner, 2 shows the status icon, and 1 and 3 hide both;
		// other values leave the views as inflated. The value must be non-null, because the switch
		// unboxes it.
		switch (message.getTakestate()) {
			case 0: //发送消息中
				if (holder.pb != null)
					holder.pb.setVisibility(View.VISIBLE);
				if (holder.staus_iv != null)
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case 1:
				if (holder.pb != null)
					holder.pb.setVisibility(View.GONE);
				if (holder.staus_iv != null)
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case 2:
				if (holder.pb != null)
					holder.pb.setVisibility(View.GONE);
				if (holder.staus_iv != null) {
					holder.staus_iv.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				if (holder.pb != null)
					holder.pb.setVisibility(View.GONE);
				if (holder.staus_iv != null) {
					holder.staus_iv.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Decides whether the current user sent the clip, then attaches a play listener and picks the
	 * icon and unread marker.
	 */
	private void handleVoiceMessage(final UserTalk voiceMessage, ViewHolder holder) {

		boolean isSend=false;
		String myUsername= SystemInit.getCurrentUsername();
		if(myUsername.equals(voiceMessage.getFromusername()))
			isSend=true;

		// The listener gets the icon, the unread marker, the length text and this adapter, so
		// playback can update them.
		holder.iv.setOnClickListener(new VoicePlayClickListener(voiceMessage,holder.iv,holder.iv_read_status,holder.tv,this,isSend));
        // Reads the listener's static isPlaying flag, which is shared by all rows. While it is
        // set, each voice row bound gets the animated drawable and starts it.
        if (VoicePlayClickListener.isPlaying) {
            if (myName.equals(voiceMessage.getFromusername()))
                holder.iv.setImageResource(R.drawable.voice_to_icon);
            else
                holder.iv.setImageResource(R.drawable.voice_from_icon);
            ((AnimationDrawable) holder.iv.getDrawable()).start();
        }else{
            if (isSend)
                holder.iv.setImageResource(R.drawable.chatto_voice_playing);
            else
                holder.iv.setImageResource(R.drawable.chatfrom_voice_playing);
        }


		// On received clips, takestate 3 hides the unread marker and any other state shows it.
		if (!myName.equals(voiceMessage.getFromusername())) {
            // 听音未播放标志处理
            if (voiceMessage.getTakestate().intValue() == 3){
                if (holder.iv_read_status != null)
                    holder.iv_read_status.setVisibility(View.INVISIBLE);
            }
            else if (holder.iv_read_status != null)
                holder.iv_read_status.setVisibility(View.VISIBLE);
		}

		// 出错处理 ,正常播放时该处理隐藏
		if (holder.pb != null)
			holder.pb.setVisibility(View.GONE);
		// The spinner and status icon are hidden whatever the takestate.
		if (holder.staus_iv != null)
			holder.staus_iv.setVisibility(View.GONE);

	}

	/**
	 * Looks up card details on a background thread and hands the result to the handler, then sets
	 * the spinner from takestate right away, without waiting for the lookup.
	 */
	private void handleCardMessage(final UserTalk ut, final ViewHolder holder ) {
		new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Transaction code 3010 requests a card. msgcontent is sent as the card id.
				json.put("transcode", 3010);
				json.put("cardId", ut.getMsgcontent());
				json = RetrofitTools.dataTrans(json.toJSONString());
				// result 1 means success: the "card" object is parsed into holder.card, and the
				// holder is posted as what=1. Any other result posts the server's "reason" as
				// what=-1.
				if(json.getInteger("result") == 1){
					holder.card = JSON.toJavaObject(json.getJSONObject("card"), UserCardBean.class);
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = holder;
					handler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what = -1;
					Bundle b=new Bundle();
				    b.putString("reason", json.getString("reason"));
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		}.start();


		// Only takestate 0 shows the spinner; states 1 to 3 hide it.
		switch (ut.getTakestate()) {
		case 0: //发送消息中
			if (holder.pb != null)
				holder.pb.setVisibility(View.VISIBLE);
			break;
		case 1:
			if (holder.pb != null)
				holder.pb.setVisibility(View.GONE);
			break;
		case 2:
			if (holder.pb != null)
				holder.pb.setVisibility(View.GONE);
			break;
		case 3:
			if (holder.pb != null)
				holder.pb.setVisibility(View.GONE);
			break;
		}


	}





	/**
	 * The progress bar is tagged with the row position, and the bar and percentage text start
	 * hidden. A null path leaves the layout's own image showing.
	 */
	private void handleImageMessage(final UserTalk message, final ViewHolder holder, final int position, View convertView) {

		holder.pb.setTag(position);
		holder.pb.setVisibility(View.GONE);
		holder.tv.setVisibility(View.GONE);
		if(message.getPath()==null){
			return;
		}


		File file = new File(message.getPath());

		// 接收到的消息
		if (!myName.equals(message.getFromusername())) {

			holder.iv.setImageResource(R.drawable.default_image);

			if(message.getPath()!=null){

				String remotePath  = message.getPath();
				Log.i("remotePath", remotePath);
				Log.i("message.getAttachfile()",message.getAttachfile());
				// For received images the path is passed to showImage as a loadable address, on
				// top of the placeholder set just above.
				showImage(holder.iv, remotePath);

				holder.iv.setClickable(true);
				holder.iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.err.println("image view on click");
						Intent intent = new Intent(activity,ShowBigImageActivity.class);

						intent.putExtra("imgUrl", message.getAttachfile());
						// method "0" marks the viewer launch from a received image; the sent
						// branch passes "1". Both send attachfile as imgUrl.
						intent.putExtra("method","0");
						Log.i("message.getAttachfile()",message.getAttachfile());
						activity.startActivity(intent);

					}
				});
			}
			return;
		}

		// Only sent messages reach this point. The viewer is wired only when the local file
		// exists.
		if (myName.equals(message.getFromusername())) {
			if (file.exists()) {
				holder.iv.setClickable(true);
				holder.iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						System.err.println("image view on click");
						Intent intent = new Intent(activity,
								ShowBigImageActivity.class);
						String remoteurl = message.getAttachfile();
						intent.putExtra("method", "1");
						intent.putExtra("imgUrl", remoteurl);
						activity.startActivity(intent);



					}
				});
			}
		}

		// 仅显示本地图片
        String path = message.getPath();
        // Sent rows show the local file decoded as a bitmap, or the default image if it is
        // missing.
        if (path != null && new File(path).exists()) {
            Bitmap bitmap = ImageUtils.getLoacalBitmap(path);
            holder.iv.setImageBitmap(bitmap);
        } else {
            holder.iv.setImageResource(R.drawable.default_image);
        }


	}




	/**
	 * 文件类型
	 * 
	 */
	private void handleFileMessage(final UserTalk message, final ViewHolder holder) {
		// Both branches show getPath as the file name and derive the size text from vlength.
		if (myName.equals(message.getFromusername())) {

			String filePath = message.getAttachfile();

			holder.tv_file_name.setText(message.getPath());

			// The size is formatted only when vlength is all digits; for example, "2048" goes to
			// convertFileSize(2048), while "" or "2kb" leave the size blank.
			if (message.getVlength().matches("[0-9]+")) {
				holder.tv_file_size.setText(FileUtil.convertFileSize(Long
						.parseLong(message.getVlength())));
			} else {
				holder.tv_file_size.setText("");
			}

			holder.ll_container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Both branches start ShowNormalFileActivity with the attachfile URL and
					// method "0", so the local-file check does not change what is launched.
					String method ="0";
					if(new File("/sdcard/LIM/file/"+message.getPath()).exists()){
						method = "0";
						context.startActivity(new Intent(context,
								ShowNormalFileActivity.class).putExtra("fileurl",message.getAttachfile()).putExtra("method", method));

					} else {
						method = "0";

						context.startActivity(new Intent(context,
								ShowNormalFileActivity.class).putExtra("fileurl",message.getAttachfile()).putExtra("method", method));

					}

				}
			});

            Log.i("message.getTakestate()", message.getTakestate() + "");
			// These views are used without null checks, so the sent file layout must contain
			// msg_status, pb_sending and percentage.
			switch (message.getTakestate()) {
				case 0: //发送消息中
					Log.i("message.getTakestate()", "有执行1" + message.getTakestate());
					holder.staus_iv.setVisibility(View.GONE);
					holder.pb.setVisibility(View.VISIBLE);
					holder.tv.setVisibility(View.VISIBLE);
					holder.pb.setVisibility(View.VISIBLE);
					holder.tv.setVisibility(View.VISIBLE);

					// For example, progress 40 shows "40%" and sets the bar to 40.
					holder.tv.setText(message.getProgress() + "%");
					holder.pb.setProgress(message.getProgress());
					break;
				case 1:
					// INVISIBLE keeps the space these views take in the row, unlike GONE in the
					// other handlers.
					holder.pb.setVisibility(View.INVISIBLE);
					holder.tv.setVisibility(View.INVISIBLE);
					holder.staus_iv.setVisibility(View.INVISIBLE);
					break;
				case 2:
					holder.pb.setVisibility(View.INVISIBLE);
					holder.tv.setVisibility(View.INVISIBLE);
					holder.staus_iv.setVisibility(View.VISIBLE);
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
				holder.tv_file_size.setText(FileUtil.convertFileSize(Long
						.parseLong(message.getVlength())));
			} else {
				holder.tv_file_size.setText("");
			}

			// A file counts as downloaded when a file with the message's path name exists under
			// /sdcard/LIM/file/.
			if (new File("/sdcard/LIM/file/"+message.getPath()).exists()) {
				holder.tv_file_download_state.setText("已下载");
			} else {
				holder.tv_file_download_state.setText("未下载");
			}

			holder.ll_container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Received files always launch with method "1", whether or not the local copy
					// exists.
					String method ="1";
					if(new File("/sdcard/LIM/file/"+message.getPath()).exists()){
						method = "1";
						context.startActivity(new Intent(context,
								ShowNormalFileActivity.class).putExtra("fileurl",message.getAttachfile()).putExtra("method", method));

					} else {
						method = "1";

						context.startActivity(new Intent(context,
								ShowNormalFileActivity.class).putExtra("fileurl",message.getAttachfile()).putExtra("method", method));

					}

				}
			});

		}

	}

	/**
	 * Tags the view with the avatar string and asks the loader for it. A bitmap returned at once
	 * is shown directly; otherwise the callback shows it later.
	 */
	private void showUserAvatar(ImageView iamgeView, String avatar) {
		final String url_avatar = avatar;
		iamgeView.setTag(avatar);
		iamgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (avatar != null && !avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, avatar,new AvatarLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					// Reference comparison: the bitmap is applied only if the view still carries
					// this exact String object, so a reused view showing another avatar keeps it.
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}

				}
			});
			if(bitmap!=null){
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Works like showUserAvatar but uses the content image loader, passing 2 as its extra
	 * argument, and does not change the scale type.
	 */
	private void showImage(ImageView iamgeView, String url) {
		final String url_avatar = url;
		iamgeView.setTag(url);
		if (url != null && !url.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(iamgeView, url, 2,new ImageLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}

				}
			});
			// A non-null return is a bitmap available at once; null leaves the image to the
			// callback.
			if(bitmap!=null){
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Views of one row, looked up again on every getView call. Each message type fills only the
	 * fields its layout has, so the others stay null.
	 */
	public static class ViewHolder {
		ImageView iv;
		TextView tv;
		ProgressBar pb;
		ImageView staus_iv;
		ImageView head_iv;
		ImageView playBtn;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_download_state;
		LinearLayout ll_container;
		ImageView iv_read_status;
		// 显示已读回执状态
		TextView tv_ack;
		// 显示送达回执状态
		TextView tv_delivered;
		TextView timeLength;
		TextView size;
		LinearLayout container_status_btn;
		TextView tv_userId ;

		//卡片
		UserCardBean card;
		/**
		 * Filled by the handler's what=1 branch once card has been set from the card lookup.
		 */
		RelativeLayout chat_rl_card_panel;
		ImageView chat_card_img;
		TextView chat_tv_card_title;
		TextView chat_tv_card_content;

	}

}
