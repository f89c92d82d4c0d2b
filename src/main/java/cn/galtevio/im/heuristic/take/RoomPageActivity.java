/*
 * Shows one chat room's detail page: the member grid, the room subject, the current user's
 * per-room switches and nickname, and actions to chat, open records or files, ask to join, leave
 * or dissolve the room. onCreate finds out whether the user is an owner or admin of the XMPP room
 * and wires the listeners. onResume calls loadRoomData, which fetches the room and its members on
 * a worker thread and posts message 1. The main-thread handler then fills the views through
 * initMemberDataToView, which starts the toggle and silence loads whose results return as messages
 * 2 and 4. Fields such as room, memberList, roomToggle and the role flags are written on worker
 * threads and read on the main thread.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.adapter.RoomMemberAdapter;
import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.bean.ExUserInfoBean;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.ChatRoomPage;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomPageActivity extends Activity{

	private RelativeLayout re_room_project;
	private RelativeLayout re_room_changeNickname;
	private RelativeLayout re_setting_team_temp_chat;
	private RelativeLayout re_setting_message_no_notice;
	private RelativeLayout re_setting_room_top;
	private TextView tv_room_showNickname;
	private TextView tv_room_member_count;
	private GridView gv_room_members;
	private RelativeLayout re_room_theme;
	private RelativeLayout re_room_QRCode;
	private ToggleButton tb_setting_room_top;
	private ToggleButton tb_setting_message_no_notice;
	private ToggleButton tb_setting_team_temp_chat;
	private RelativeLayout re_room_setting;
	private RelativeLayout re_quit_room;
	private RelativeLayout re_msg_record;
	private RelativeLayout re_msg_file;
	private String roomName;
	private RelativeLayout re_room_add_or_chat;
	private TextView tv_add_or_chat;
	private RoomToggle roomToggle;
	private PopupWindow mPopWindow;
	private String username;
	private PopupWindow mProjectPopWindow;
	/**
	 * Set in onCreate from the room's owner list; isAdmin is only checked when this stays false,
	 * so onCreate never sets both.
	 */
	private boolean isOwner;
	private boolean isAdmin; 
	/**
	 * Read from the intent; when true the affiliate lookups are skipped and
	 * getMultiUserChatWithQrCode is called instead, so isOwner and isAdmin stay false.
	 */
	private boolean isQrCode;
	/**
	 * Scratch values filled by a click handler just before changeToggleStatus; they are passed as
	 * final arguments, so the worker thread keeps the values from that click.
	 */
	private String roomToggleFlag;
	private String flagType;
	private OfMucRoom room;
	private TextView tv_room_show_subject;
	/**
	 * Only ever set to true, by loadRoomData when the current username appears in the server's
	 * userList.
	 */
	private boolean isMember;
	private List<ExUserInfoBean> memberList;
	/**
	 * Built in a field initializer without a Looper argument, so it is bound to the thread that
	 * creates the activity (the main thread) and every message from the worker threads is handled
	 * there. Codes: 0 join request sent, -1 toast of the "reason" extra, 1 room data ready, 2
	 * toggle state ready, 4 silence data ready.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			int what = msg.what;
			switch (what) {
			case 0:				//扫码请求发送成功
				Toast.makeText(getApplicationContext(), "扫码入群请求发送成功，请等待验证", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), data.getString("reason"), Toast.LENGTH_LONG).show();
				break;
			case 1:
				// Looks the views up again by the same ids used in onCreate and initViewObject
				// before filling them.
				tv_room_member_count = (TextView) findViewById(R.id.tv_room_member_count);
				re_setting_message_no_notice = (RelativeLayout) findViewById(R.id.re_setting_message_no_notice);
				re_setting_room_top = (RelativeLayout) findViewById(R.id.re_setting_room_top);
				re_room_add_or_chat = (RelativeLayout) findViewById(R.id.re_room_add_or_chat);
				gv_room_members = (GridView) findViewById(R.id.gv_room_members);
				tv_add_or_chat = (TextView) findViewById(R.id.tv_add_or_chat);
				tv_room_show_subject = (TextView) findViewById(R.id.tv_room_show_subject);
				initMemberDataToView();
				break;
			case 2:
				// A status of 0x01 checks the switch and any other value leaves it unchecked, so a
				// reply of 0 or 2 both show as off.
				tb_setting_room_top.setChecked(roomToggle.getStickStatus().byteValue() == 0x01?true:false);
				tb_setting_message_no_notice.setChecked(roomToggle.getDisturbedStatus().byteValue() == 0x01?true:false);
				tb_setting_team_temp_chat.setChecked(roomToggle.getTempchatStatus().byteValue() == 0x01?true:false);
				// With no per-room nickname, the nickname from the member entry of the current
				// user is shown; there is no break, so the last match wins.
				if (StringUtils.isNotEmpty(roomToggle.getNickname())) {
					tv_room_showNickname.setText(roomToggle.getNickname());
				}else{
					if (memberList != null) {
						for(UserInfoBean bean:memberList){
							if (bean.getUsername().equals(username)) {
								tv_room_showNickname.setText(bean.getNickname());
							}
						}
					}
				}
				RoomToggleCache.getInstance().update(getApplicationContext());
				break;
			case 4:
				// The grid gets its adapter only here, so until loadRoomSilence succeeds the grid
				// shows no members, including the "+" and "-" entries.
				String silenceName = data.getString("silenceName");
				gv_room_members.setAdapter(new RoomMemberAdapter(RoomPageActivity.this, memberList, roomName, isOwner, isAdmin, silenceName));
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	 protected void onCreate (Bundle savedInstanceState)
	    {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_room_page);
	      re_room_changeNickname =(RelativeLayout) findViewById(R.id.re_room_changeNickname);
	      re_setting_team_temp_chat = (RelativeLayout) findViewById(R.id.re_setting_team_temp_chat);
	      tv_room_showNickname = (TextView) findViewById(R.id.tv_room_showNickname);
	      tv_room_member_count = (TextView) findViewById(R.id.tv_room_member_count);
	      gv_room_members = (GridView) findViewById(R.id.gv_room_members);
	      re_room_theme = (RelativeLayout) findViewById(R.id.re_room_theme);
	      re_room_project = (RelativeLayout) findViewById(R.id.re_room_project);
	      re_room_QRCode = (RelativeLayout) findViewById(R.id.re_room_QRCode);
	      tb_setting_room_top = (ToggleButton) findViewById(R.id.tb_setting_room_top);
	      tb_setting_message_no_notice = (ToggleButton) findViewById(R.id.tb_setting_message_no_notice);
	      tb_setting_team_temp_chat = (ToggleButton) findViewById(R.id.tb_setting_team_temp_chat);
	      // This extra serves as the room id for the XMPP lookups and for every server request
	      // below.
	      roomName = getIntent().getStringExtra("roomName");
	      username = SystemInit.getCurrentUsername();
	      isQrCode = getIntent().getBooleanExtra("isQrCode", false);
	      //判断当前用户是否为群主或管理员
	      try {
		      if(!isQrCode){
			      MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(roomName);
					List<Affiliate> owners = multiUserChat.getOwners();
					for(Affiliate entry:owners){
						// The bare username is the part of the JID before '@', e.g. "u1@host/res"
						// gives "u1", compared with the current username.
						String ownerUsername = entry.getJid().split("@")[0];
						if (username.equals(ownerUsername)) {
							isOwner = true;
							break;
						}
					}
					// The admin list is only fetched when the user is not an owner, which saves
					// one server round trip for owners.
					if(!isOwner){
						List<Affiliate> admins = multiUserChat.getAdmins();
						for(Affiliate entry:admins){
							String adminUsername = entry.getJid().split("@")[0];
							if (username.equals(adminUsername)) {
								isAdmin = true;
								break;
							}
						}
					}
			  }else{
					ChatFactory.getMultiUserChatWithQrCode(roomName);
				}
		} catch (Exception e) {
			e.printStackTrace();
			// If the role check fails, the page goes on with the roles it found so far.
		}
	      // Runs after the role check so its isOwner/isAdmin branches see the final flags;
	      // isMember is still false here because loadRoomData only starts in onResume, which comes
	      // after onCreate.
	      initViewObject();
	      re_room_changeNickname.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupWindow();
				}
			});
	    }


	/**
	 * 群成员数据
	 */
	private void initMemberDataToView() {
		tv_room_show_subject.setText(""+room.getSubject());
		re_room_project.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRoomProjectWindow(room.getSubject());
			}
		});
		// The count is taken before the "+" and "-" entries are appended, so they are not counted
		// as members.
		tv_room_member_count.setText("群成员("+(memberList == null?0:memberList.size())+")");
		// Owners and admins get two extra entries with usernames "+" and "-" after the real
		// members; they reach the grid through memberList in message 4.
		if (isOwner || isAdmin) {
			ExUserInfoBean bean = new ExUserInfoBean();
			bean.setUsername("+");
			memberList.add(bean);
			bean = new ExUserInfoBean();
			bean.setUsername("-");
			memberList.add(bean);
		}
		// Started only after memberList is set, because case 2 reads memberList for the nickname
		// fallback.
		initRoomToggle(roomName,username);
		// Non-members who arrived by normal entry get a button that sends a join-request chat
		// message to memberList.get(0); after the sorting in loadRoomData that entry is an owner
		// whenever an owner was found in the list. QR visitors keep the qrCodeJoinRoom listener
		// from initViewObject.
		if (!isAdmin && !isOwner && !isMember) {
			if(!isQrCode){
				re_room_add_or_chat.setVisibility(View.VISIBLE);
				re_room_add_or_chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							ChatFactory.getChat(memberList.get(0).getUsername()).sendMessage("#REQUESTJOINROOM#"+room.getName());
							Toast.makeText(getApplicationContext(), "入群请求发送成功，请等待验证", Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
							Message message = handler.obtainMessage();
							Bundle data = new Bundle();
							message.what = -1;
							data.putString("reason", "发送请求失败");
							message.setData(data);;
							handler.sendMessage(message);
						}
					}
				});
			}
		}else{
			// Members, admins and owners get the member-only rows, and the add button is
			// relabelled and replaced by a listener that opens ChatActivity with chatType 2.
			re_setting_team_temp_chat.setVisibility(View.VISIBLE);
			re_room_changeNickname.setVisibility(View.VISIBLE);
			re_msg_record.setVisibility(View.VISIBLE);
			re_msg_file.setVisibility(View.VISIBLE);
			re_room_add_or_chat.setVisibility(View.VISIBLE);
			re_quit_room.setVisibility(View.VISIBLE);
			tv_add_or_chat.setText("发送信息");
			re_room_add_or_chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (room == null) {
						Message message = handler.obtainMessage();
						Bundle data = new Bundle();
						message.what = -1;
						data.putString("reason", "群数据获取失败");
						message.setData(data);;
						handler.sendMessage(message);
						return;
					}
					Intent intent = new Intent(RoomPageActivity.this,ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("roomId", room.getName());
		        	intent.putExtra("roomName", room.getNaturalname());
		        	startActivity(intent);
				}
			});
		}
		// Called last, so the adapter built in case 4 sees memberList with the "+"/"-" entries
		// already added.
		loadRoomSilence();
	}
	
	/**
	 * 加载群组禁言状态
	 */
	private void loadRoomSilence(){
		// Posts message 4 only when the reply's result is 1; a missing result, any other value or
		// an exception leaves the grid unchanged and shows nothing to the user.
		new Thread(){
			@Override
			public void run() {
				JSONObject dataIn = new JSONObject();
				dataIn.put("transcode", 1123);
				dataIn.put("roomName", roomName);
				try {
					String param = dataIn.toJSONString();
					JSONObject dataOut = RetrofitTools.dataTrans(param);
					// The null check comes first, so the integer read of result only runs when the
					// key is present.
					if(dataOut.get("result")==null||dataOut.getInteger("result")!=1){
						return;
					}else{
						String silenceName = dataOut.getString("silenceName");
						Message message = handler.obtainMessage();
						Bundle data = new Bundle();
						message.what = 4;
						data.putString("silenceName", silenceName);
						message.setData(data);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	
	/**
	 * Wires the parts of the page that depend on onCreate's role flags; initMemberDataToView later
	 * overrides some of this when room data arrives.
	 */
	private void initViewObject() {
		tb_setting_room_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already reflects the new state after the click, so checking sends "1"
				// and unchecking sends "0".
				if(((ToggleButton)v).isChecked())
					roomToggleFlag  = "1";
				else {
					roomToggleFlag  = "0";
				}
				flagType = "room_top";
				changeToggleStatus(roomName,username,roomToggleFlag,flagType);
			}
		});
		
		// Looked up here so initMemberDataToView can later make these rows visible; message 1 must
		// not arrive before this runs.
		re_msg_record = (RelativeLayout) findViewById(R.id.re_room_msg_record);
		re_msg_file = (RelativeLayout) findViewById(R.id.re_msg_file);
		re_msg_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// room stays null until loadRoomData succeeds, so a click before that only shows a
				// toast.
				if(room == null){
					Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = -1;
                    data.putString("reason", "群信息获取失败，请再次进入此页面重试");
                    message.setData(data);
                    handler.sendMessage(message);
					return;
				}
				Intent intent = new Intent(RoomPageActivity.this,ChatRecordActivity.class);
	        	intent.putExtra("roomId", room.getName());
	        	intent.putExtra("roomName", room.getNaturalname());
	        	intent.putExtra("chatType", 2);
	        	startActivity(intent);
			}
		});
		re_msg_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(room == null){
					Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = -1;
                    data.putString("reason", "群信息获取失败，请再次进入此页面重试");
                    message.setData(data);
                    handler.sendMessage(message);
					return;
				}
				Intent intent = new Intent(RoomPageActivity.this,ChatFileActivity.class);
	        	intent.putExtra("roomId", room.getName());
	        	intent.putExtra("chatType", 2);
	        	startActivity(intent);
			}
		});
		tb_setting_message_no_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((ToggleButton)v).isChecked())
					roomToggleFlag  = "1";
				else {
					roomToggleFlag = "0";
				}
				flagType = "no_notice";
				changeToggleStatus(roomName,username,roomToggleFlag,flagType);
			}
		});
		tb_setting_team_temp_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((ToggleButton)v).isChecked())
					roomToggleFlag = "1";
				else {
					roomToggleFlag = "0";
				}
				flagType = "temp_chat";
				changeToggleStatus(roomName,username,roomToggleFlag,flagType);
			}
		});
		re_room_setting = (RelativeLayout) findViewById(R.id.re_room_setting);
		re_room_add_or_chat = (RelativeLayout) findViewById(R.id.re_room_add_or_chat);
		tv_add_or_chat = (TextView) findViewById(R.id.tv_add_or_chat);
		re_quit_room = (RelativeLayout) findViewById(R.id.re_quit_room);
		// isMember is always false at this point, so in practice only owners and admins take the
		// first branch; others lose the quit row, and their add button starts the QR join flow
		// until initMemberDataToView replaces the listener.
		if (isAdmin || isOwner || isMember) {
			tv_add_or_chat.setText("发送信息");
			re_room_add_or_chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(room == null){
						Message message = handler.obtainMessage();
	                    Bundle data = new Bundle();
	                    message.what = -1;
	                    data.putString("reason", "群信息获取失败，请联网后重试");
	                    message.setData(data);
	                    handler.sendMessage(message);
						return;
					}
					Intent intent = new Intent(RoomPageActivity.this,ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("roomId", room.getName());
		        	intent.putExtra("roomName", room.getNaturalname());
					startActivity(intent);
				}
			});
		}else{
			re_quit_room.setVisibility(View.GONE);
			re_room_add_or_chat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					qrCodeJoinRoom();
				}
			});
		}
		// After confirmation, an owner destroys the room and anyone else leaves it and tells the
		// server; in both cases the local conversation is deleted and the app returns to
		// ChatRoomActivity with CLEAR_TOP.
		re_quit_room.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					new AlertDialog.Builder(RoomPageActivity.this).setTitle("退出该群")
							.setMessage(isOwner?"您是群主，退出该群将使该群解散，确定退出该群吗？":"确定退出该群吗？")
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if(isOwner){
											MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(roomName);
											// Passes roomName@conference.<configured domain> as
											// the second argument, next to the reason text.
											multiUserChat.destroy("群主解散该群", roomName+"@conference."+ConfigParam.domain);
										}else{
											MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(roomName);
								            multiUserChat.leave(); 
								            // leaveRoom runs on its own thread; the deletion and
								            // navigation below do not wait for the server's
								            // answer.
								            leaveRoom(roomName,username);
										}
										ConversationDao dao = new ConversationDao(RoomPageActivity.this);
										dao.deleteByToId(roomName);
										Intent intent = new Intent(RoomPageActivity.this,ChatRoomActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									} catch (SmackException.NoResponseException e) {
										e.printStackTrace();
										sendFailReason("操作失败");
									} catch (XMPPException.XMPPErrorException e) {
										e.printStackTrace();
										sendFailReason("操作失败");
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
										sendFailReason("操作失败");
									} catch (Exception e) {
										e.printStackTrace();
										sendFailReason("操作失败");
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
				} catch (Exception e) {
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();
					message.what = -1;
					data.putString("reason", "操作失败");
					message.setData(data);;
					handler.sendMessage(message);
				}
			}
		});
		re_room_theme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RoomPageActivity.this,RoomTopicActivity.class);
				intent.putExtra("roomName", roomName);
				startActivity(intent);
			}
		});
		re_room_QRCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RoomPageActivity.this,RoomQrCodeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("room", room);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// The settings row is shown only to owners and admins; it passes the current room object
		// and isOwner to RoomSettingActivity.
		if(isOwner || isAdmin){
			re_room_setting.setVisibility(View.VISIBLE);
			re_room_setting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RoomPageActivity.this,RoomSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("room", room);
					bundle.putBoolean("isOwner", isOwner);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Posts the given text as a -1 message so the handler shows it as a toast on the main thread.
	 */
	private void sendFailReason(String reason) {
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		message.what = -1;
		data.putString("reason", reason);
		message.setData(data);
		handler.sendMessage(message);
	}

	/**
	 * 退出群后通知服务器
	 * @param roomId
	 * @param username
	 */
	private void leaveRoom(final String roomId,final String username) {
		// Sends a transcode 1207 request with username and roomName; only a result of 0 is
		// reported to the user, and a missing reason falls back to a fixed network-error text.
		new Thread(){
			@Override
			public void run() {
				JSONObject dataIn = new JSONObject();
				dataIn.put("transcode", 1207);
				dataIn.put("username", username);
				dataIn.put("roomName", roomId);
				String param = dataIn.toJSONString();
				JSONObject dataOut = RetrofitTools.dataTrans(param);
				
				if(dataOut.get("result") != null && dataOut.getInteger("result") == 0){
					Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = -1;
                    data.putString("reason", "操作失败："+(dataOut.get("reason")==null?"网络不可用":dataOut.getString("reason")));
                    message.setData(data);
                    handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * 加载群开关设置
	 * @param roomname
	 * @param username
	 */
	private void initRoomToggle(final String roomname,final String username){
		new Thread(){
			@Override
			public void run() {
				try {
					// roomToggle is assigned before message 2 is posted, so the handler reads the
					// new value. On any exception its message, which may be null, becomes the
					// toast text.
					roomToggle = ChatRoomPage.getChatRoomStatus(roomname, username);
					Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();
					message.what = -1;
					data.putString("reason", e.getMessage());
					message.setData(data);;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	/**
	 * 修改开关设置状态
	 * @param roomname 群名
	 * @param username 用户名
	 * @param flag 状态
	 * @param flagType 开关类型
	 */
	private void changeToggleStatus(final String roomname,final String username,final String flag,final String flagType){
		// roomToggle is normally set by initRoomToggle; if it is not set yet, the success branch
		// uses the server's reply as it is.
		new Thread(){
			@Override
			public void run() {
				// The payload carries the switch type and its new value; for "change_nickname" the
				// flag is the trimmed nickname itself.
				JSONObject param = new JSONObject();
				param.put("transcode", 1210);
				param.put("username", username);
				param.put("roomname", roomname);
				param.put("flag", flag);
				param.put("flagType", flagType);
				JSONObject dataOut = RetrofitTools.dataTrans(param.toJSONString());
				// Anything other than result 1, including a missing result, counts as failure and
				// shows the server's reason or a fixed text.
				if (dataOut.get("result") == null || dataOut.getInteger("result") != 1) {
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();
					message.what = -1;
					data.putString("reason", "操作失败："+(dataOut.get("reason")==null?"数据服务器连接失败":dataOut.getString("reason")));
					message.setData(data);;
					handler.sendMessage(message);
				}else {
					RoomToggleCache.getInstance().update(getApplicationContext());
					Message message = handler.obtainMessage();
					message.what = 2;
					// The reply's data object is parsed, and its four fields are copied into the
					// existing roomToggle so the object the handler reads stays the same instance.
					RoomToggle temp = JSON.toJavaObject(dataOut.getJSONObject("data"),RoomToggle.class);
					if (roomToggle == null) {
						roomToggle = temp;
					}
					roomToggle.setStickStatus(temp.getStickStatus());
					roomToggle.setDisturbedStatus(temp.getDisturbedStatus());
					roomToggle.setTempchatStatus(temp.getTempchatStatus());
					roomToggle.setNickname(temp.getNickname());
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
    /**
     * 加载群基本信息和群人员信息
     * 加载好异步完成view数据初始化
     */
    public void loadRoomData(){
        // Returns without posting anything when roomName is empty, the response is null or its
        // result is 0; a response without a result is treated as success.
        new Thread(){
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();

                if(StringUtils.isEmpty(roomName)) 
                    return ;
                JSONObject roomAndMembersByRoomId = RoomPage.getRoomAndMembersByRoomId(roomName);
					if (roomAndMembersByRoomId == null || (roomAndMembersByRoomId.getInteger("result") != null && roomAndMembersByRoomId.getInteger("result") == 0 )) {
						return;
					}
					// room is replaced as soon as the reply is parsed, even if the affiliate
					// lookup below later aborts.
					room = JSON.toJavaObject(roomAndMembersByRoomId.getJSONObject("room"),OfMucRoom.class);
					JSONArray jsonArray = roomAndMembersByRoomId.getJSONArray("userList");
					List<ExUserInfoBean> list = new ArrayList<>();
					for (int i = 0; i < jsonArray.size(); i++) {
						ExUserInfoBean bean = JSON.toJavaObject(jsonArray.getJSONObject(i), ExUserInfoBean.class);
						if (username.equals(bean.getUsername())) {
							isMember = true;
						}
						list.add(bean);
					}
					//加载群主和管理员，并移到列表前面
					try {
						if(!isQrCode){
							MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(roomName);
							List<Affiliate> owners = multiUserChat.getOwners();// 群主
							List<Affiliate> admins = multiUserChat.getAdmins();
							// Admins are moved to the front first, then owners, so owners end up
							// ahead of admins. Example: list [a,b,c,d], admin c, owner d gives
							// [c,a,b,d] and then [d,c,a,b].
							for (Affiliate entry : admins) {
								for (ExUserInfoBean bean : list) {
									if (bean.getUsername().equals(entry.getJid().split("@")[0])) {
										bean.setIsAdmin(true);
										// Removing from the list inside its for-each is followed
										// right away by break, so the iterator is not used again
										// after the change.
										list.remove(bean);
										list.add(0,bean);
										break;
									}
								}
							}
							for (Affiliate entry : owners) {
								for (ExUserInfoBean bean : list) {
									if (bean.getUsername().equals(entry.getJid().split("@")[0])) {
										bean.setIsOwner(true);
										list.remove(bean);
										list.add(0,bean);
										break;
									}
								}
							}
						}else{
							ChatFactory.getMultiUserChatWithQrCode(roomName);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// memberList is assigned only after sorting, and message 1 then has the
					// handler rebuild the views from it.
					memberList = list;
					handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * 每次回到页面时重新加载群数据
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the page starts a new load, and its message 1 reruns
        // initMemberDataToView, which again starts the toggle and silence loads.
        loadRoomData();
    }
    
    public void back(View view){
        finish();
    }

	/**
	 * Width is screen width / 10 * 9 in integer math, e.g. 1080 gives 108 * 9 = 972 pixels; the
	 * window is set to 0.4 while the popup shows and back to 1 on every dismiss path.
	 */
	private void showPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popmenu, null);
		darkenBackground(0.4f);
		mPopWindow = new PopupWindow(contentView, getWindowManager().getDefaultDisplay().getWidth()/10*9,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(false);
		mPopWindow.setContentView(contentView);
		final EditText et_edit_Nickname = (EditText) contentView.findViewById(R.id.et_edit_Nickname);
		Button bt_dis_changeNickname = (Button) contentView.findViewById(R.id.bt_dis_changeNickname);
		Button bt_ensure_changeNickname = (Button) contentView.findViewById(R.id.bt_ensure_changeNickname);
		bt_ensure_changeNickname.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// A blank entry only shows a toast and closes the popup; no request is sent.
				if(StringUtils.isBlank(String.valueOf(et_edit_Nickname.getText()))){
					Toast.makeText(RoomPageActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
					mPopWindow.dismiss();
					darkenBackground(1f);
					return;
				}
				// The trimmed text travels as the flag value with type "change_nickname"; the
				// shown nickname is updated through message 2 when the server accepts it.
				roomToggleFlag = String.valueOf(et_edit_Nickname.getText()).trim();
				flagType = "change_nickname";
				changeToggleStatus(roomName,username,roomToggleFlag,flagType);
				mPopWindow.dismiss();
				darkenBackground(1f);
			}
		});
		bt_dis_changeNickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
				darkenBackground(1f);
			}
		});
		// re_room_QRCode only supplies the window; with Gravity.CENTER and zero offsets the popup
		// is centred in it.
		mPopWindow.showAtLocation((View) findViewById(R.id.re_room_QRCode), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Sets the activity window's alpha (0.4 dims it, 1 restores it) and adds FLAG_DIM_BEHIND; the
	 * flag is never cleared.
	 */
	private void darkenBackground(Float bgcolor) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgcolor;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(lp);
	}

	/******
	 * 扫码加群：发送入群请求至群主，请求群主同意
	 */
	private void qrCodeJoinRoom(){
		new Thread(){
			@Override
			public void run() {
				try {
					// Sends the join request as a chat message to memberList.get(0) and then as a
					// transcode 4001 request; if memberList or room is still null, the exception
					// path shows the "send failed" toast.
					ChatFactory.getChat(memberList.get(0).getUsername()).sendMessage("#REQUESTJOINROOM#"+room.getName());
					JSONObject dataIn = new JSONObject();
					dataIn.put("transcode",4001);
					dataIn.put("fromId",username+"#REQUESTJOINROOM#"+roomName);
					// The receiver id is roomName up to its first '_', e.g. "u1_abc" gives "u1"; a
					// name without '_' is sent whole.
					dataIn.put("toId",roomName.split("_")[0]);
					JSONObject dataOut = RetrofitTools.dataTrans(dataIn.toJSONString());
					// Success requires the result read as the string "1"; any other value,
					// including a missing result, shows the join-failed toast.
					if(!"1".equals(dataOut.getString("result"))){
						Message message = handler.obtainMessage();
                        Bundle data = new Bundle();
                        message.what = -1;
                        data.putString("reason", "扫码入群失败");
                        message.setData(data);
                        handler.sendMessage(message);
                        return;
					}
					Message message = handler.obtainMessage();
                    message.what = 0;
                    handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = -1;
                    data.putString("reason", "发送请求失败");
                    message.setData(data);
                    handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	 /**
     * 群信息提示框
     */
    private void showRoomProjectWindow(String message) {
        // Same popup pattern as showPopupWindow, but read-only: it shows the room subject passed
        // in and offers only a close button, which restores the window alpha.
        View contentView = LayoutInflater.from(this).inflate(R.layout.room_project_popmenu, null);
        darkenBackground(0.4f);
        mProjectPopWindow = new PopupWindow(contentView, getWindowManager().getDefaultDisplay().getWidth()/10*9, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mProjectPopWindow.setFocusable(true);
        mProjectPopWindow.setOutsideTouchable(false);
        mProjectPopWindow.setContentView(contentView);
        TextView tv_show_project = (TextView) contentView.findViewById(R.id.tv_show_project);
        tv_show_project.setText(message);
        Button bt_dis_project = (Button) contentView.findViewById(R.id.bt_dis_project);
        bt_dis_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProjectPopWindow.dismiss();
                darkenBackground(1f);
            }
        });
        mProjectPopWindow.showAtLocation((View) findViewById(R.id.re_room_QRCode), Gravity.CENTER, 0, 0);
    }
}
