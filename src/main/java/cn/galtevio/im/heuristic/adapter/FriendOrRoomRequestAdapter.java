/*
 * Feeds a swipe-menu list with rows for three kinds of request: friend requests, invitations to
 * join a group room, and applications to join one. The kind is chosen by marker text inside the
 * request's fromId. Each getView call with a non-null list inflates a fresh row with its own
 * FrHolder and starts worker threads for user or room lookups. Those threads, and the agree and
 * reject actions, report back through one shared Handler by message code: 1 user loaded, 2 room
 * loaded, 3 agreed, 4 rejected, -1 failure toast. The holder rides in Message.obj, so the handler
 * updates the row that started the work.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.BaseUser;
import cn.galtevio.im.heuristic.bean.FriendRequest;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.FriendService;
import cn.galtevio.im.heuristic.take.BeInvitedRoomActivity;
import cn.galtevio.im.heuristic.take.NewFriendActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.RequestJoinRoomActivity;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.BaseSwipListAdapter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 新朋友邀请、加群请求
 */
public class FriendOrRoomRequestAdapter extends BaseSwipListAdapter implements Serializable {

	/**
	 * Used by the handler to start activities and show failure toasts; the row click listeners
	 * built in loadFriendRequestData use the inflater's context instead.
	 */
	private Context context;
	/**
	 * May be null; getCount then reports 0 and getView returns null, so getItem is never reached
	 * with a null list.
	 */
	private List<FriendRequest> frList;
	/**
	 * Shared by the plain friend-request buttons; the room-request buttons in the handler create
	 * their own FriendService per click.
	 */
	private FriendService friendService;
	/**
	 * Created once per adapter and used by showUserAvatar for every avatar and collage image.
	 */
	private AvatarLoader avatarLoader;
	private LayoutInflater inflater;

	public FriendOrRoomRequestAdapter(Context context, List<FriendRequest> frList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.frList = frList;
		this.friendService = new FriendService();
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return frList == null ? 0 : frList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return frList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are just positions, so they are not stable if frList is reordered.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (frList != null){
			FriendRequest fr = (FriendRequest) getItem(position);
			// Builds the row from scratch each time; convertView is passed along but
			// loadFriendRequestData inflates a new view regardless.
			return loadFriendRequestData(convertView, fr);
		}
		return null;
	}

	private View loadFriendRequestData(View convertView, final FriendRequest fr) {
		// A new holder per row means each background thread and listener closes over this row's
		// views only, never a recycled one.
		final FrHolder holder = new FrHolder();
		// Inflated with a null parent, so the layout's root layout params are not applied against
		// the list.
		View view = inflater.inflate(R.layout.item_friend_request, null, false);
		// A request with no sender gets a bare row: no time, message, buttons wiring or lookup.
		if (StringUtils.isEmpty(fr.getFromId())) return view;
		// Invitation ids carry their sender and room in one string, so they skip the per-user
		// profile lookup; every other id starts one that later posts code 1.
		if (!fr.getFromId().contains("#BEINVITEDJOINROOM#")) {
			getUserInfo(fr.getFromId(), holder);
		}
		holder.iv_friend_request_avatar = view.findViewById(R.id.iv_friend_request_avatar);
		holder.tv_friend_request_name = view.findViewById(R.id.tv_friend_request_name);
		holder.tv_friend_request_time = view.findViewById(R.id.tv_friend_request_time);
		if (fr.getCreateTime() != null) {
			// A new formatter per row; the pattern gives a 24-hour timestamp to the second.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			holder.tv_friend_request_time.setText(format.format(fr.getCreateTime()));
		}
		holder.tv_friend_request_message = view.findViewById(R.id.tv_friend_request_message);
		// Falls back to a fixed greeting when the request carries no message text; room rows
		// overwrite this text further down.
		if(StringUtils.isNotEmpty(fr.getMessage())){
			holder.tv_friend_request_message.setText("好友请求：" + fr.getMessage());
		}else{
			holder.tv_friend_request_message.setText("好友请求：你好！");
		}
		holder.ll_friend_request_btn = view.findViewById(R.id.ll_friend_request_btn);
		holder.re_friend_request_panel = view.findViewById(R.id.re_friend_request_panel);
		holder.btn_friend_request_agree = view.findViewById(R.id.btn_friend_request_agree);
		holder.btn_friend_request_reject = view.findViewById(R.id.btn_friend_request_reject);
		//这条申请已经更新过了
		if (1 == fr.getStatus() || 2 == fr.getStatus()) {
			// Read later by handler code 2 so resolved room requests do not get agree or reject
			// listeners.
			holder.isUpdate = true;
			holder.re_friend_request_panel.setClickable(false);
			String desc = "";
			if (1 == fr.getStatus()) {
				desc = "已同意";
			} else if (2 == fr.getStatus()) {
				desc = "已拒绝";
			}
			// The status label is added beside the buttons, which are then hidden, so only the
			// text shows.
			TextView tv = new TextView(inflater.getContext());
			tv.setText(desc);
			if (holder.ll_friend_request_btn != null) {
				holder.ll_friend_request_btn.addView(tv);
			}
			holder.btn_friend_request_agree.setVisibility(View.GONE);
			holder.btn_friend_request_reject.setVisibility(View.GONE);
		} else {
			holder.isUpdate = false;
			holder.btn_friend_request_agree.setVisibility(View.VISIBLE);
			holder.btn_friend_request_reject.setVisibility(View.VISIBLE);
			// Pending rows open NewFriendActivity on tap; room kinds replace this listener once
			// their room has loaded in handler code 2.
			holder.re_friend_request_panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(inflater.getContext(), NewFriendActivity.class);
					//来源/去向用户名
					i.putExtra("username", fr.getFromId());
					i.putExtra("message", fr.getMessage());
					inflater.getContext().startActivity(i);
				}
			});
		}
		// The five collage containers are looked up here and only made visible by loadRoomAvatar
		// after the member list arrives.
		holder.re_avatar1 = view.findViewById(R.id.iv_friend_request_avatar1);
		holder.re_avatar2 = view.findViewById(R.id.iv_friend_request_avatar2);
		holder.re_avatar3 = view.findViewById(R.id.iv_friend_request_avatar3);
		holder.re_avatar4 = view.findViewById(R.id.iv_friend_request_avatar4);
		holder.re_avatar5 = view.findViewById(R.id.iv_friend_request_avatar5);
		// Captured as final so the click listeners and threads below can read it.
		final String fromId = fr.getFromId();
		//入群邀请
		if (fromId.contains("#BEINVITEDJOINROOM#")) {
			// Split example: "u1#BEINVITEDJOINROOM#r9" gives arr[0] "u1", the inviter, and arr[1]
			// "r9", the room id looked up below.
			final String[] arr = fromId.split("#BEINVITEDJOINROOM#");
			holder.fromUsername = arr[0];
			final String roomName = arr[1];
			holder.tv_friend_request_message.setText("入群邀请");
			new Thread() {
				@Override
				public void run() {
					// Runs off the UI thread; the holder's room and userList are written here and
					// read only after the handler receives the message.
					JSONObject j = RoomPage.getRoomAndMembersByRoomId(roomName);
					// The message is taken from the pool before the null check, but when the
					// lookup returns null the thread exits without sending it, leaving the row
					// nameless with its default avatar.
					final Message msg = handler.obtainMessage();
					if (j == null) return;
					holder.room = JSON.toJavaObject(j.getJSONObject("room"), OfMucRoom.class);
					JSONArray userArr = j.getJSONArray("userList");
					holder.userList = new ArrayList<>();
					for (int i = 0; i < userArr.size(); i++) {
						UserInfoBean user = JSON.toJavaObject(userArr.getJSONObject(i), UserInfoBean.class);
						holder.userList.add(user);
					}
					// Code 2 is set only when the room has a display name; otherwise the message
					// goes out with what still 0 and the handler's default branch ignores it.
					if (holder.room != null && StringUtils.isNotEmpty(holder.room.getNaturalname())) {
						msg.what = 2;
						msg.obj = holder;
					}
					handler.sendMessage(msg);
				}
			}.start();
		} else if (fromId.contains("#REQUESTJOINROOM#")) {//加群请求
			// Marks the row as an application rather than an invitation; handler code 2 branches
			// on this to pick activities and chat markers.
			holder.isApplyJoin = true;
			final String[] arr = fromId.split("#REQUESTJOINROOM#");
			// The recipient is kept because the application's status record is later updated
			// against this user rather than the current one.
			holder.toUsername = fr.getToId();
			holder.fromUsername = arr[0];
			final String roomName = arr[1];
			holder.tv_friend_request_message.setText("申请入群");
			new Thread() {
				@Override
				public void run() {
					// Same lookup and code 2 hand-off as the invitation branch above.
					JSONObject j = RoomPage.getRoomAndMembersByRoomId(roomName);
					final Message msg = handler.obtainMessage();
					if (j == null) return;
					holder.room = JSON.toJavaObject(j.getJSONObject("room"), OfMucRoom.class);
					JSONArray userArr = j.getJSONArray("userList");
					holder.userList = new ArrayList<>();
					for (int i = 0; i < userArr.size(); i++) {
						UserInfoBean user = JSON.toJavaObject(userArr.getJSONObject(i), UserInfoBean.class);
						holder.userList.add(user);
					}
					if (holder.room != null && StringUtils.isNotEmpty(holder.room.getNaturalname())) {
						msg.what = 2;
						msg.obj = holder;
					}
					handler.sendMessage(msg);
				}
			}.start();
		} else {
			// Plain friend request: agreeing talks to the server first, so the whole sequence runs
			// on a worker thread.
			holder.btn_friend_request_agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread() {
						@Override
						public void run() {
							try {
								JSONObject param = new JSONObject();
								// Transcode 4102 asks the backend to add fromId as a friend of the
								// current user.
								param.put("transcode", 4102);
								param.put("username", SystemInit.getCurrentUsername());
								param.put("friendname", fromId);
								JSONObject result = RetrofitTools.dataTrans(param.toJSONString());
								// Anything other than result "1" is a refusal and stops before any
								// local change or chat message; a null result throws and ends in
								// the catch below with the same toast.
								if (!"1".equals(result.getString("result"))) {
									Message msg = handler.obtainMessage();
									Bundle data = new Bundle();
									data.putString("reason", "好友添加失败");
									msg.setData(data);
									msg.what = -1;
									handler.sendMessage(msg);
									return;
								}
								// The local friend list is refreshed only after the server has
								// confirmed the friendship.
								SystemInit.initMyFriend();
								Chat chat = ChatFactory.getChat(fromId);
								//发送双方同步消息
								chat.sendMessage("#BECOMEFRIEND#");
								chat.sendMessage("#AGREEFRIEND#");
								//服务器端也需要更新
								friendService.updateFriendRequest(fromId, SystemInit.getCurrentUsername(), handler, 1);
								Message msg = handler.obtainMessage();
								msg.what = 3;
								msg.obj = holder;
								// Code 3 swaps the buttons for the agreed label on the UI thread.
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = handler.obtainMessage();
								Bundle data = new Bundle();
								data.putString("reason", "好友添加失败");
								msg.setData(data);
								msg.what = -1;
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
			});
			// Rejecting needs no server call, so it runs inside the click handler itself.
			holder.btn_friend_request_reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Chat chat = ChatFactory.getChat(fromId);
						Log.i("friend request", fromId);
						// The request is marked rejected (status 2) before the sender is told,
						// then the panel is made unclickable so NewFriendActivity can no longer
						// open.
						friendService.updateFriendRequest(fromId, SystemInit.getCurrentUsername(), handler, 2);
						chat.sendMessage("#REJECTFRIEND#");
						holder.re_friend_request_panel.setClickable(false);
						Message msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj = holder;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// Any failure in the chat or service calls posts code -1 with a generic
						// reason; no holder is attached, which case -1 does not need.
						Message msg = handler.obtainMessage();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("reason", "操作失败");
						msg.setData(data);
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			});
		}
		return view;
	}

	/**
	 * Looks up the sender's profile on a worker thread and posts code 1 with nickName and avatar
	 * in the bundle; a null profile sends nothing, leaving name and default avatar untouched.
	 */
	private void getUserInfo(final String fromId, final FrHolder holder) {
		new Thread() {
			@Override
			public void run() {
				BaseUser bu = UserPage.getBaseUserByUsername(fromId);
				Message msg = new Message();
				if(bu == null) return;
				msg.what = 1;
				msg.obj = holder;
				Bundle data = new Bundle();
				data.putString("nickName", bu.getNickName());
				data.putString("avatar", bu.getAvatar());
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Picks the avatar collage that matches the member count, from 1 to 5. An empty or missing
	 * list leaves the single avatar visible. With more than 5 members the 5-slot container is
	 * shown with the first 5 members' images.
	 */
	private void loadRoomAvatar(FrHolder h) {
		// Without members the default single avatar stays visible; otherwise it is hidden before a
		// collage is shown.
		if (h.userList == null || h.userList.isEmpty()) return;
		h.iv_friend_request_avatar.setVisibility(View.GONE);
		switch (h.userList.size()) {
			case 1:
				h.re_avatar1.setVisibility(View.VISIBLE);
				ImageView iv_1_avatar1 = h.re_avatar1.findViewById(R.id.iv_1_avatar1);
				String avatar = h.userList.get(0).getHttpico();
				showUserAvatar(iv_1_avatar1, avatar);
				break;
			case 2:
				h.re_avatar2.setVisibility(View.VISIBLE);
				ImageView iv_2_avatar1 = h.re_avatar2.findViewById(R.id.iv_2_avatar1);
				ImageView iv_2_avatar2 = h.re_avatar2.findViewById(R.id.iv_2_avatar2);
				String avatar1 = h.userList.get(0).getHttpico();
				showUserAvatar(iv_2_avatar1, avatar1);
				String avatar2 = h.userList.get(1).getHttpico();
				showUserAvatar(iv_2_avatar2, avatar2);
				break;
			case 3:
				h.re_avatar3.setVisibility(View.VISIBLE);
				ImageView iv_3_avatar1 = h.re_avatar3.findViewById(R.id.iv_3_avatar1);
				ImageView iv_3_avatar2 = h.re_avatar3.findViewById(R.id.iv_3_avatar2);
				ImageView iv_3_avatar3 = h.re_avatar3.findViewById(R.id.iv_3_avatar3);
				String avatarA = h.userList.get(0).getHttpico();
				showUserAvatar(iv_3_avatar1, avatarA);
				String avatarB = h.userList.get(1).getHttpico();
				showUserAvatar(iv_3_avatar2, avatarB);
				String avatarC = h.userList.get(2).getHttpico();
				showUserAvatar(iv_3_avatar3, avatarC);
				break;
			case 4:
				h.re_avatar4.setVisibility(View.VISIBLE);
				ImageView iv_4_avatar1 = h.re_avatar4.findViewById(R.id.iv_4_avatar1);
				ImageView iv_4_avatar2 = h.re_avatar4.findViewById(R.id.iv_4_avatar2);
				ImageView iv_4_avatar3 = h.re_avatar4.findViewById(R.id.iv_4_avatar3);
				ImageView iv_4_avatar4 = h.re_avatar4.findViewById(R.id.iv_4_avatar4);
				String avatar41 = h.userList.get(0).getHttpico();
				showUserAvatar(iv_4_avatar1, avatar41);
				String avatar42 = h.userList.get(1).getHttpico();
				showUserAvatar(iv_4_avatar2, avatar42);
				String avatar43 = h.userList.get(2).getHttpico();
				showUserAvatar(iv_4_avatar3, avatar43);
				String avatar44 = h.userList.get(3).getHttpico();
				showUserAvatar(iv_4_avatar4, avatar44);
				break;
			case 5:
				h.re_avatar5.setVisibility(View.VISIBLE);
				ImageView iv_5_avatar1 = h.re_avatar5.findViewById(R.id.iv_5_avatar1);
				ImageView iv_5_avatar2 = h.re_avatar5.findViewById(R.id.iv_5_avatar2);
				ImageView iv_5_avatar3 = h.re_avatar5.findViewById(R.id.iv_5_avatar3);
				ImageView iv_5_avatar4 = h.re_avatar5.findViewById(R.id.iv_5_avatar4);
				ImageView iv_5_avatar5 = h.re_avatar5.findViewById(R.id.iv_5_avatar5);
				String avatar31 = h.userList.get(0).getHttpico();
				showUserAvatar(iv_5_avatar1, avatar31);
				String avatar32 = h.userList.get(1).getHttpico();
				showUserAvatar(iv_5_avatar2, avatar32);
				String avatar33 = h.userList.get(2).getHttpico();
				showUserAvatar(iv_5_avatar3, avatar33);
				String avatar34 = h.userList.get(3).getHttpico();
				showUserAvatar(iv_5_avatar4, avatar34);
				String avatar35 = h.userList.get(4).getHttpico();
				showUserAvatar(iv_5_avatar5, avatar35);
				break;
			default:
				h.re_avatar5.setVisibility(View.VISIBLE);
				// Reached only with six or more members, so indices 0 to 4 always exist; members
				// past the fifth are not shown.
				int[] ids = {R.id.iv_5_avatar1, R.id.iv_5_avatar2, R.id.iv_5_avatar3, R.id.iv_5_avatar4, R.id.iv_5_avatar5};
				for (int k = 0; k < ids.length; k++) {
					showUserAvatar((ImageView) h.re_avatar5.findViewById(ids[k]), h.userList.get(k).getHttpico());
				}
				break;
		}
	}

	/**
	 * Built without an explicit Looper, so it is bound to the thread that constructs the adapter;
	 * worker threads reach the views only by posting here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Holder is null for code -1 messages; only codes 1 to 4 read it, and those always
			// attach one.
			FrHolder holder = msg.obj == null ? null : (FrHolder) msg.obj;
			// Made for every message but only added to the row by codes 3 and 4.
			final TextView tv = new TextView(inflater.getContext());
			switch (msg.what) {
				case 1:
					showUserAvatar(holder.iv_friend_request_avatar, data.getString("avatar"));
					holder.tv_friend_request_name.setText(data.getString("nickName"));
					break;
				case 2:
					// The room's display name replaces the sender name for both room kinds.
					holder.tv_friend_request_name.setText(holder.room.getNaturalname());
					//不是已更新过的
					if (!holder.isUpdate) {
						if (holder.isApplyJoin) { //处理加群请求
							holder.re_friend_request_panel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.putExtra("username", holder.fromUsername);
									// Passes the room's id (getName) rather than its display name,
									// which is what the activity receives as roomName.
									i.putExtra("roomName", holder.room.getName());
									i.putExtra("toUsername", holder.toUsername);
									i.setClass(context, RequestJoinRoomActivity.class);
									context.startActivity(i);
								}
							});
							holder.btn_friend_request_agree.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									new Thread() {
										@Override
										public void run() {
											try {
												// Runs on a worker thread because the room
												// operations below talk to the chat server.
												MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(holder.room.getName());
												//先踢出群聊
												multiUserChat.banUser(holder.fromUsername + "@" + ConfigParam.domain, "");
												//邀请加入群聊
												multiUserChat.grantMembership(holder.fromUsername + "@" + ConfigParam.domain);
												Chat chat = ChatFactory.getChat(holder.fromUsername);
												// Tells the applicant the outcome, with the room id
												// appended to the marker text.
												chat.sendMessage("#REQUESTJOINROOMARGEE#"+holder.room.getName());
												// The request key is rebuilt as username plus marker
												// plus room id, the same form as the fromId it was
												// parsed from, and recorded as agreed for the stored
												// recipient.
												new FriendService().updateFriendRequest(holder.fromUsername+"#REQUESTJOINROOM#"+holder.room.getName(), holder.toUsername, handler, 1);
												Message msg1 = handler.obtainMessage();
												msg1.what = 3;
												msg1.obj = holder;
												handler.sendMessage(msg1);
											} catch (Exception e) {
												e.printStackTrace();
												Message msg1 = handler.obtainMessage();
												Bundle data = new Bundle();
												// The exception message is appended so the toast
												// shows the cause.
												data.putString("reason", "操作失败，"+e.getMessage());
												msg1.setData(data);
												msg1.what = -1;
												handler.sendMessage(msg1);
											}
										}
									}.start();
								}
							});
							holder.btn_friend_request_reject.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Chat chat = ChatFactory.getChat(holder.fromUsername);
										// Rejection only notifies and records status 2; no room
										// membership changes.
										chat.sendMessage("#REQUESTJOINROOMREJECT#"+holder.room.getName());
										new FriendService().updateFriendRequest(holder.fromUsername+"#REQUESTJOINROOM#"+holder.room.getName(), holder.toUsername, handler, 2);
										holder.re_friend_request_panel.setClickable(false);
										Message msg1 = handler.obtainMessage();
										msg1.what = 4;
										msg1.obj = holder;
										handler.sendMessage(msg1);
									} catch (Exception e) {
										e.printStackTrace();
										Message msg1 = handler.obtainMessage();
										Bundle data = new Bundle();
										data.putString("reason", "操作失败，"+e.getMessage());
										msg1.setData(data);
										msg1.what = -1;
										handler.sendMessage(msg1);
									}
								}
							});
						}else { //处理入群邀请
							// Invitations open BeInvitedRoomActivity with the inviter and room id,
							// without a recipient extra.
							holder.re_friend_request_panel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.putExtra("username", holder.fromUsername);
									i.putExtra("roomName", holder.room.getName());
									i.setClass(context, BeInvitedRoomActivity.class);
									context.startActivity(i);
								}
							});
							holder.btn_friend_request_agree.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Agreeing to an invitation only notifies the inviter and
									// records status 1 for the current user; this listener makes
									// no room membership call itself.
									try {
										Chat chat = ChatFactory.getChat(holder.fromUsername);
										chat.sendMessage("#INVITEDJOINROOMARGEE#"+holder.room.getName());
										// The record key uses the invitation marker, matching the
										// stored fromId form, and the current user as recipient.
										new FriendService().updateFriendRequest(holder.fromUsername+"#BEINVITEDJOINROOM#"+holder.room.getName(), SystemInit.getCurrentUsername(), handler, 1);
										holder.re_friend_request_panel.setClickable(false);
										Message msg1 = handler.obtainMessage();
										msg1.what = 3;
										msg1.obj = holder;
										handler.sendMessage(msg1);
									} catch (Exception e) {
										e.printStackTrace();
										Message msg1 = handler.obtainMessage();
										Bundle data = new Bundle();
										data.putString("reason", "操作失败，"+e.getMessage());
										msg1.setData(data);
										msg1.what = -1;
										handler.sendMessage(msg1);
									}
								}
							});
							holder.btn_friend_request_reject.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Chat chat = ChatFactory.getChat(holder.fromUsername);
										// The reject marker sent back here is a different string
										// from the one sent on agree; the receiver must match each
										// exactly.
										chat.sendMessage("#INVITEDJOINROOMAREJECT#"+holder.room.getName());
										new FriendService().updateFriendRequest(holder.fromUsername+"#BEINVITEDJOINROOM#"+holder.room.getName(), SystemInit.getCurrentUsername(), handler, 2);
										holder.re_friend_request_panel.setClickable(false);
										Message msg1 = handler.obtainMessage();
										msg1.what = 4;
										msg1.obj = holder;
										handler.sendMessage(msg1);
									} catch (Exception e) {
										e.printStackTrace();
										Message msg1 = handler.obtainMessage();
										Bundle data = new Bundle();
										data.putString("reason", "操作失败，"+e.getMessage());
										msg1.setData(data);
										msg1.what = -1;
										handler.sendMessage(msg1);
									}
								}
							});
						}
					}
					// Runs for resolved and pending room rows alike.
					loadRoomAvatar(holder);
					break;
				case 3:
					tv.setText("已同意");
					// Code 3 also disables the panel here, because the friend and application
					// agree paths do not disable it themselves.
					holder.re_friend_request_panel.setClickable(false);
					if (holder.ll_friend_request_btn != null) {
						// Clearing first drops the buttons so only the outcome label remains.
						holder.ll_friend_request_btn.removeAllViews();
						holder.ll_friend_request_btn.addView(tv);
					}
					break;
				case 4:
					// Code 4 leaves the panel's clickability alone; each reject path disables the
					// panel before posting.
					tv.setText("已拒绝");
					if (holder.ll_friend_request_btn != null) {
						holder.ll_friend_request_btn.removeAllViews();
						holder.ll_friend_request_btn.addView(tv);
					}
					break;
				case -1:
					String reason = data.getString("reason");
					// The reason comes from the bundle; every code -1 sender in this adapter puts
					// one there.
					Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Tags the view with its URL first so a late download for an older URL cannot overwrite it; a
	 * null or empty URL only updates the tag and keeps the current image.
	 */
	private void showUserAvatar(ImageView iv_avatar, String url_avatar) {
		iv_avatar.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			// A cached bitmap is returned at once and set below; otherwise the callback sets it
			// when the download finishes.
			Bitmap bitmap = avatarLoader.loadImage(iv_avatar, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					// Reference comparison: the image is applied only if the tag is still this
					// very String object, not merely an equal one.
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			if (bitmap != null) {
				iv_avatar.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Per-row state shared between the row builder, worker threads and the handler; fields written
	 * on worker threads are read only after the matching message arrives.
	 */
	private static class FrHolder {
		LinearLayout ll_friend_request_btn;
		ImageView iv_friend_request_avatar;
		TextView tv_friend_request_name;
		TextView tv_friend_request_time;
		TextView tv_friend_request_message;
		RelativeLayout re_friend_request_panel;
		Button btn_friend_request_agree;
		Button btn_friend_request_reject;
		/**
		 * True when the request's status was 1 or 2 at bind time; it is not changed when the user
		 * agrees or rejects later.
		 */
		boolean isUpdate;
		boolean isApplyJoin; //是否是申请加群
		/**
		 * Set only for room kinds, parsed from the part of fromId before the marker.
		 */
		String fromUsername;
		/**
		 * Set only for applications to join, from the request's toId.
		 */
		String toUsername;
		OfMucRoom room;
		List<UserInfoBean> userList;
		/**
		 * Five collage containers holding one to five member images; loadRoomAvatar makes at most
		 * one of them visible.
		 */
		RelativeLayout re_avatar1;
		RelativeLayout re_avatar2;
		RelativeLayout re_avatar3;
		RelativeLayout re_avatar4;
		RelativeLayout re_avatar5;
	}
}
