/*
 * Receives each incoming XMPP stanza and keeps only chat messages addressed to the logged-in user.
 * Each message is routed either to control handling or to storage. Control handling covers friend
 * and room requests, room joins and invitations. Stored messages also get conversation
 * bookkeeping, an in-app broadcast and a system notification. processPacket drives the flow:
 * initNotice first strips any room mention prefix and sets the do-not-disturb and new-room-notice
 * flags, then doRequestChatMessage consumes control markers, and saveTextMsg persists ordinary
 * messages. The body sits in a shared field that initNotice rewrites, so later steps see the
 * stripped text, and each handled or stored message is acknowledged to the admin_callback chat.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.BaseUser;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.RoomSettingToggle;
import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.constant.ChatCodeConstant;
import cn.galtevio.im.heuristic.page.ChatRoomPage;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.RoomSettingPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.BeInvitedRoomActivity;
import cn.galtevio.im.heuristic.take.ChatActivity;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.Mainpager;
import cn.galtevio.im.heuristic.take.NewFriendActivity;
import cn.galtevio.im.heuristic.take.NewInvestmentAdviserActivity;
import cn.galtevio.im.heuristic.take.RequestJoinRoomActivity;
import cn.galtevio.im.heuristic.take.RequestTempChatActivity;
import cn.galtevio.im.heuristic.take.UserInfoActivity;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.SmackCommonUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Keeps per-message state in fields that are rewritten for each stanza and read again later in the
 * same processPacket call.
 */
public class MsgListener implements StanzaListener {
	private Context context;
	/**
	 * Current message body, taken from the stanza and then trimmed by initNotice of any mention
	 * list or new-room-notice marker.
	 */
	private String message;
	/**
	 * Set while handling a room join request: true when the room requires approval, including when
	 * no room setting is found.
	 */
	private boolean isJoinChecked;
	/**
	 * True when the sender or room is muted for this user and the user was not mentioned; it
	 * suppresses only the system notification, not storage or broadcast.
	 */
	private boolean isNoDisturbed;
	/**
	 * Marks a message that carried the new-room-notice marker; initNotice resets it first, so the
	 * flag never carries over to the next message.
	 */
	private boolean isNewRoomNotice = false;
	/**
	 * Room settings fetched for the last join request handled.
	 */
	private RoomSettingToggle roomSettingToggle;

	public MsgListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {
		// Looks up the foreground activity so a message for the chat already on screen can skip
		// the notification. key stays empty unless that activity is ChatActivity, in which case it
		// holds ChatActivity.chatCode, which is compared with a username or room name.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List runningTaskInfos = am.getRunningTasks(1);// 找到当前正在运行的Activity,也就是置于栈顶的Activity
		String className = "";
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			className = ((ActivityManager.RunningTaskInfo) runningTaskInfos
					.get(0)).topActivity.getShortClassName();
		}
		String key = "";
		if (className.contains(".ChatActivity")) {
			key = ChatActivity.chatCode;
		}

		String currentUser = SystemInit.getCurrentUsername();
		System.out.println("【PACKET XML】:" + packet.toXML().toString());
		// Processing needs a logged-in user, and only Message stanzas with a body and both
		// addresses go on.
		if (StringUtils.isEmpty(currentUser)) {
			return;
		}
		if (!(packet instanceof Message)) {
			return;
		}
		Message msg = (Message) packet;
		String msgId = packet.getStanzaId();
		boolean isMuc = msg.getType().toString().equals("groupchat");
		String fromUserJID = msg.getFrom();
		String toUserJID = msg.getTo();
		message = msg.getBody();
		System.out.println(message);
		if (StringUtils.isEmpty(message)) {
			return;
		}
		if (StringUtils.isEmpty(fromUserJID) || StringUtils.isEmpty(toUserJID)) {
			return;
		}

		// The local part of the recipient JID must equal the current user; for example
		// "bob@host/res" gives "bob".
		if (!currentUser.equals(toUserJID.split("@")[0])) {
			return;
		}

		String fromUsername = "";
		String fromRoomName = "";
		if (isMuc) {
			fromRoomName = fromUserJID.split("@")[0];
			String[] jidParts = fromUserJID.split("/");
			if (jidParts.length < 2) {
				return;
			}
			fromUsername = jidParts[1].split("@")[0];
		} else {
			fromUsername = fromUserJID.split("@")[0];
		}
		Log.i("Message", message);
		// 自己发的消息一概不管
		if (fromUsername.equals(currentUser)) {
			return;
		}
		// init Notice Bean
		initNotice(fromRoomName, fromUsername, currentUser, isNewRoomNotice);

		try {
			// 查看如果是朋友相关通知消息 则不保
			if (doRequestChatMessage(fromUsername, currentUser, message)) {
				Chat chat = ChatFactory.getChat("admin_callback");
				chat.sendMessage("!>RECEIPT<" + msgId);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isControlMessage(message)) {
				return;
			}
		}

		try {
			// The server reports whether this user accepts messages from the sender; when it says
			// not, the message is acknowledged and discarded.
			if (isIgnoreFollow(fromUsername, currentUser)) {
				Chat chat = ChatFactory.getChat("admin_callback");
				chat.sendMessage("!>RECEIPT<" + msgId);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Send time defaults to the local clock. A "time" extension carries epoch milliseconds in
		// its namespace, so namespace "1234567890123" gives that value; an unparsable value keeps
		// the default.
		long sendTime = new Date().getTime();
		List<ExtensionElement> list = msg.getExtensions();
		if (null != list && !list.isEmpty()) {
			for (ExtensionElement extensionElement : list) {
				if ("time".equals(extensionElement.getElementName())
						&& StringUtils.isNotEmpty(extensionElement
								.getNamespace())) {
					String time = extensionElement.getNamespace();
					try {
						sendTime = Long.parseLong(time);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		// 判断自己是否在当前的会话界面上
		boolean isCurrentThread = false;
		// The open chat matches when its key equals the room name for group messages, or the
		// sender for single messages; this marks the stored message as already seen.
		if (StringUtils.isNotEmpty(key)) {
			if (isMuc ? fromRoomName.equals(key) : fromUsername.equals(key)) {
				isCurrentThread = true;
			}
		}
		UserTalk ut = saveTextMsg(msgId, fromUsername, currentUser, message,
				isMuc, fromRoomName, sendTime, isCurrentThread);
		// The receipt is sent after the save attempt whatever its outcome, and a failure to send
		// it is only logged.
		try {
			Chat chat = ChatFactory.getChat("admin_callback");
			chat.sendMessage("!>RECEIPT<" + msgId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result means the database insert failed, so the message gets no broadcast or
		// notification.
		if (ut == null) {
			return;
		}
		final String msg2 = message;
		// When the chat screen on display shows this conversation, only the conversation row and
		// the broadcast are updated, and the system notification is skipped.
		if (!StringUtils.isEmpty(key)) {
			if (!isMuc && fromUsername.equals(key)) {
				updateConversation(isMuc, ut);
				Log.i("Message Listener", "聊天信息存储完毕，开始发送广播...");
				sendBroadcast(ut);
				return;
			}
			if (fromRoomName.equals(key)) {
				updateConversation(isMuc, ut);
				Log.i("Message Listener", "聊天信息存储完毕，开始发送广播...");
				sendBroadcast(ut);
				return;
			}
		}

		final String roomName = fromRoomName;
		final String fromUserName = fromUsername;

		final boolean isGroupChat = isMuc;
		final boolean isNRN = isNewRoomNotice;
		final boolean noDisturbed = isNoDisturbed;
		// Runs the user and room lookups and posts the notification off the calling thread. It
		// uses final copies captured now, because the fields change with the next stanza.
		new Thread() {
			public void run() {
				BaseUser user = UserPage.getBaseUserByUsername(fromUserName);
				Intent ttt = new Intent(context, ChatActivity.class);
				NoticeTool nt = SystemInit.getNotice();
				if (isGroupChat) { // 群聊消息
					OfMucRoom room = RoomPage.getRoomByRoomName(roomName);
					String tt = "";
					// Group notices show the bare text, while other group messages get the
					// sender's nickname as a prefix and the room's natural name as title. Muted
					// chats get no notification.
					if (isNRN) {
						tt = getObjectMessage(msg2);
					} else {
						tt = user.getNickName() + "说:"
								+ getObjectMessage(msg2);
					}
					if (!noDisturbed) {
						ttt.putExtra("roomId", room.getName());
						ttt.putExtra("roomName", room.getNaturalname());
						ttt.putExtra("chatType", 2);
						nt.sendMsg(room.getNaturalname(), tt, ttt, 200);
					}
				} else if (!isGroupChat) { // 单聊消息
					String tt = user.getNickName() + "说:"
							+ getObjectMessage(msg2);
					if (!noDisturbed) {
						ttt.putExtra("username", user.getUsername());
						ttt.putExtra("chatType", 1);
						nt.sendMsg("消息", tt, ttt, 200);
					}
				}
			}
		}.start();
		// The conversation update and broadcast run right after the thread starts, without waiting
		// for the notification.
		updateConversation(isMuc, ut);
		Log.i("Message Listener", "聊天信息存储完毕，开始发送广播...");
		sendBroadcast(ut);
	}

	/**
	 * Asks the server, with transcode 2011, whether myName receives messages from username. Only
	 * result 1 with isReceiveIm "0" returns true; any other answer returns false.
	 */
	public boolean isIgnoreFollow(String username, String myName) {
		JSONObject j = new JSONObject();
		j.put("transcode", 2011);
		j.put("myName", myName);
		j.put("username", username);
		String d = j.toJSONString();
		JSONObject json = RetrofitTools.dataTrans(d);
		if (json.getInteger("result") == 1) {
			String isReceiveIm = json.getString("isReceiveIm");
			if (StringUtils.isNotEmpty(isReceiveIm)) {
				if ("0".equals(isReceiveIm)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 发送广播
	 * 
	 * @param ut
	 */
	public void sendBroadcast(UserTalk ut) {
		// Receivers of broadcast_new_message find the stored UserTalk under "newTalk".
		Intent intent = new Intent();
		intent.putExtra("newTalk", ut);
		intent.setAction("broadcast_new_message");
		context.sendBroadcast(intent);
	}

	/**
	 * 更新会话状态
	 * 
	 * @param isMuc
	 * @param ut
	 */
	public void updateConversation(boolean isMuc, UserTalk ut) {
		// Creates a conversation row only when none exists for this user and peer. Group chats get
		// type 2 with the room name as peer, and single chats get type 1 with the sender as peer;
		// RoomToggleCache is refreshed after each insert.
		ConversationDao cd = new ConversationDao(context);
		if (isMuc && !cd.isExistConversation(ut.getTousername(), ut.getRoomname())) {
			Conversation c = new Conversation();
			c.setCid(UUID.randomUUID().toString());
			c.setFromId(ut.getTousername());
			c.setToId(ut.getRoomname());
			c.setToType(2);
			// conversation save
			cd.save(c);
			RoomToggleCache.getInstance().update(SystemInit.getContext());
		} else if (!isMuc && !cd.isExistConversation(ut.getTousername(), ut.getFromusername())) {
			Conversation c = new Conversation();
			c.setCid(UUID.randomUUID().toString());
			c.setFromId(ut.getTousername());
			c.setToId(ut.getFromusername());
			c.setToType(1);
			// 1.conversation save
			cd.save(c);
			RoomToggleCache.getInstance().update(SystemInit.getContext());
		}
	}

	/**
	 * initNotice
	 * @param roomName
	 * @param fromUsername
	 * @param toUsername
	 * @param isNoticed
	 * @param msg
	 */
	public void initNotice(String roomName, String fromUsername,
			String toUsername, boolean isNoticed, String msg) {
		// Lets a caller supply the body before the flag logic runs, since the four-argument
		// version reads the message field.
		this.message = msg;
		initNotice(roomName, fromUsername, toUsername, isNoticed);
	}
	

	/**
	 * init
	 * @param roomName
	 * @param fromUsername
	 * @param toUsername
	 * @param isNoticed
	 */
	public void initNotice(String roomName, String fromUsername,
			String toUsername, boolean isNoticed) {

		// the notice flag belongs to the current message only
		isNewRoomNotice = false;
		RoomToggle rt = null;
		boolean isBeNoticed = false;
		try {
			// A room body such as "alice;bob<&%]hello" splits into exactly two parts: the
			// semicolon list of mentioned users, and the text. The text replaces the message, and
			// being listed overrides do-not-disturb. Any other split count leaves the body
			// unchanged.
			if (StringUtils.isNotEmpty(roomName)) {
				// 处理群组消息
				String[] temp = message.split("<&%]");
				if (temp.length == 2) {
					String beNoticedList = temp[0];
					isBeNoticed = isBeNoticed(toUsername, beNoticedList);
					message = temp[1];
				}
				// Mute status is looked up per room for group messages and per sender for single
				// messages. A failed lookup leaves rt null, which counts as not muted.
				rt = ChatRoomPage.getChatRoomStatus(roomName,
						toUsername);
			} else {
				rt = ChatRoomPage.getChatRoomStatus(fromUsername,
						toUsername);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The text after the marker becomes the body and the message is flagged; for example
		// "!<ROOM!NEW!NOTICE#Meeting at 3" gives "Meeting at 3".
		if (message.contains("!<ROOM!NEW!NOTICE#")) {
			String[] temp = message.split("!<ROOM!NEW!NOTICE#");
			message = temp[1];
			isNewRoomNotice = true;
		}
		// Muted only when disturbedStatus is 1 and the user was not mentioned.
		if (rt != null) {
			if (rt.getDisturbedStatus() == 1 && !isBeNoticed) {
				isNoDisturbed = true;
			} else {
				isNoDisturbed = false;
			}
		} else {
			isNoDisturbed = false;
		}
	}

	/**
	 * Exact match against each semicolon-separated name, so "alice;bob" matches "bob" but not
	 * "bo".
	 */
	private boolean isBeNoticed(String toUsername, String beNoticedList) {
		String[] beNoticedArray = beNoticedList.split(";");
		for (String username : beNoticedArray) {
			if (toUsername.equals(username)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used only when control handling fails: returns true if the body contains any of the listed
	 * ChatCodeConstant markers.
	 */
	private boolean isControlMessage(String content) {
		String[] markers = { ChatCodeConstant.BECOME_FRIEND, ChatCodeConstant.DELETE_FRIEND,
				ChatCodeConstant.REQUEST_TO_BE_FRIEND, ChatCodeConstant.AGREE_TO_BE_FRIEND,
				ChatCodeConstant.REJECT_TO_BE_FRIEND, ChatCodeConstant.BE_INVITED_JOIN_ROOM,
				ChatCodeConstant.REQUEST_JOIN_ROOM, ChatCodeConstant.JOIN_ROOM_NOTICE,
				ChatCodeConstant.REQUEST_JOIN_ROOM_ARGEE, ChatCodeConstant.REQUEST_JOIN_ROOM_REJECT,
				ChatCodeConstant.INVITED_JOIN_ROOM_ARGEE, ChatCodeConstant.INVITED_JOIN_ROOM_ARGEE_RETURN,
				ChatCodeConstant.INVITED_JOIN_ROOM_REJECT, ChatCodeConstant.REQUEST_TEMP_CHAT,
				ChatCodeConstant.REQUEST_ADD_INVESTMENT_ADVISER, ChatCodeConstant.REQUEST_RECOMMEND_FRIEND };
		for (String marker : markers) {
			if (content.contains(marker)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the notification text. Media bodies become a one-word label for voice, picture, file
	 * or card. A leading new-room-notice marker is dropped, and for room mute or unmute markers
	 * only the text after the marker is kept.
	 */
	private String getObjectMessage(String latestcontent) {
		String characters = latestcontent;
		if (latestcontent.startsWith("<voice_YY>|$|")) {
			characters = "声音";
		}
		if (latestcontent.startsWith("<picture_YY>|$|")) {
			characters = "图片";
		}
		if (latestcontent.startsWith("<file_YY>|$|")) {
			characters = "文件";
		}
		if (latestcontent.startsWith("<card_YY>|$|")) {
			characters = "卡片";
		}
		if (latestcontent.startsWith("!<ROOM!NEW!NOTICE#")) {
			String[] temp = characters.split("!<ROOM!NEW!NOTICE#");
			characters = temp[1];
		}
		if (characters != null) {
			if (characters.contains("!<ROOM!TALK#")) {
				characters = characters.split("!<ROOM!TALK#")[1];
			}
			if (characters.contains("!<ROOM!NO!TALK#")) {
				characters = characters.split("!<ROOM!NO!TALK#")[1];
			}
		}
		return characters;
	}

	/**
	 * Acts on the first marker found in the body. True means handled and not to be stored; false
	 * means ordinary chat. The sender's profile is fetched first to supply the nickname text.
	 */
	public boolean doRequestChatMessage(final String fromUsername,
			String toUsername, String latestcontent) {
		NoticeTool nt = SystemInit.getNotice();
		if (StringUtils.isEmpty(latestcontent)) {
			return false;
		}
		Intent intent = null;
		String latestmessage = "";
		UserInfoBean user = UserPage.getUserInfoByUsername(fromUsername);
		String nickname = user.getNickname();
		// 朋友相关通知消息
		if (latestcontent.contains("#BECOMEFRIEND#")
				|| latestcontent.contains("#DELETEFRIEND#")) {
			SystemInit.initMyFriend();
			return true;
		} else if (latestcontent.contains("#REQUESTFRIEND#")) {
			String str = "";
			String[] arr = latestcontent.split("#REQUESTFRIEND#");
			if (arr.length > 1) {
				str = arr[1];
			} else {
				str = "你好~";
			}
			latestmessage = user.getNickname() + "请求加您为好友：" + str;
			intent = new Intent(context, NewFriendActivity.class);
			intent.putExtra("message", str);
			intent.putExtra("username", fromUsername);
			nt.sendMsg("好友通知", latestmessage, intent, 100);
			return true;
		} else if (latestcontent.contains("#AGREEFRIEND#")) {
			// Saves the sender as a local friend; a failure is logged and the message still counts
			// as consumed.
			try {
				Friend friend = new Friend();
				friend.setUsername(user.getUsername());
				friend.setNick(user.getNickname());
				friend.setAvatar(user.getHttpico());
				friend.setIsIA(user.getIsIA());
				friend.setIsKol(user.getIsKol());
				FriendDao fd = new FriendDao(context);
				fd.saveFriend(friend);
				latestmessage = user.getNickname() + "同意了您的好友请求";
				intent = new Intent(context, Mainpager.class);
				nt.sendMsg("好友通知", latestmessage, intent, 101);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (latestcontent.contains("#REJECTFRIEND#")) {
			latestmessage = user.getNickname() + "拒绝了您的好友请求";
			intent = new Intent(context, Mainpager.class);
			nt.sendMsg("好友通知", latestmessage, intent, 102);
			return true;
		} else if (latestcontent.contains("#BEINVITEDJOINROOM#")) {
			String[] temp = latestcontent.split("#BEINVITEDJOINROOM#");
			String roomName = temp[1];
			latestmessage = nickname + "邀请您加入群聊";
			intent = new Intent(context, BeInvitedRoomActivity.class);
			intent.putExtra("roomName", roomName);
			intent.putExtra("username", fromUsername);
			nt.sendMsg("群聊通知", latestmessage, intent, 201);
			return true;
		} else if (latestcontent.contains("#REQUESTJOINROOM#")) {
			// A join request is posted for approval, or, when the room's joinChecked is 0, the
			// requester is admitted at once and sent the agree marker.
			String[] temp = latestcontent.split("#REQUESTJOINROOM#");
			String roomName = temp[1];
			if (StringUtils.isNotEmpty(roomName)) {
				try {
					roomSettingToggle = RoomSettingPage
							.getRoomSettingStatus(roomName);
					// 设置过滤
					if (roomSettingToggle == null
							|| roomSettingToggle.getJoinChecked() != 0) {
						isJoinChecked = true;
					} else {
						isJoinChecked = false;
					}
					if (isJoinChecked) {
						latestmessage = nickname + "请求加入您的群聊";
						intent = new Intent(context,
								RequestJoinRoomActivity.class);
						intent.putExtra("roomName", roomName);
						intent.putExtra("username", fromUsername);
						nt.sendMsg("群聊通知", latestmessage, intent, 201);
					} else {
						try {
							Chat chat2 = ChatFactory.getChat(fromUsername);
							MultiUserChat muc2 = ChatFactory
									.getMultiUserChat(roomName);
							// The ban and membership calls run in this order, so the last
							// affiliation set is member.
							muc2.banUser(fromUsername + "@" + ConfigParam.domain, "");
							muc2.grantMembership(fromUsername + "@" + ConfigParam.domain);
							chat2.sendMessage("#REQUESTJOINROOMARGEE#"
									+ roomName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else if (latestcontent.contains("#JOINROOMNOTICE#")) {
			String[] temp = latestcontent.split("#JOINROOMNOTICE#");
			// Join notices and accepted join requests make this client join the named room.
			SystemInit.joinMucChat(temp[1]);
			return true;
		} else if (latestcontent.contains("#REQUESTJOINROOMARGEE#")) {
			String[] temp = latestcontent.split("#REQUESTJOINROOMARGEE#");
			SystemInit.joinMucChat(temp[1]);
			nt.sendMsg("群聊通知", "您的入群申请已被通过", null, 201);
			return true;
		} else if (latestcontent.contains("#REQUESTJOINROOMREJECT#")) {
			nt.sendMsg("群聊通知", "您的入群申请已被拒绝", null, 201);
			return true;
		} else if (latestcontent.contains("#INVITEDJOINROOMARGEE#")) {
			try {
				String[] roomNames = latestcontent.split("#INVITEDJOINROOMARGEE#");
				String roomName = roomNames[1];
				// Only a user whom this account invited (a 4001 request of the invitation kind) is let in.
				JSONObject query = new JSONObject();
				query.put("transcode", 4002);
				query.put("username", fromUsername);
				JSONArray requests = RetrofitTools.dataTrans(query.toJSONString()).getJSONArray("dataList");
				String invitation = SystemInit.getCurrentUsername() + "#BEINVITEDJOINROOM#" + roomName;
				boolean invited = false;
				for (int i = 0; requests != null && i < requests.size(); i++) {
					invited |= invitation.equals(requests.getJSONObject(i).getString("fromId"));
				}
				// Without a matching pending invitation, the acceptance is consumed and ignored.
				if (!invited) {
					return true;
				}
				MultiUserChat muc = ChatFactory.getMultiUserChat(roomName);
				muc.banUser(fromUsername + "@" + ConfigParam.domain, "");
				muc.grantMembership(fromUsername + "@" + ConfigParam.domain);
				Chat chat = ChatFactory.getChat(fromUsername);
				chat.sendMessage("#INVITEDJOINROOMARGEERETURN#" + roomName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (latestcontent.contains("#INVITEDJOINROOMARGEERETURN#")) {
			// 加入群聊
			String[] temp = latestcontent.split("#INVITEDJOINROOMARGEERETURN#");
			final String roomName = temp[1];
			SystemInit.joinMucChat(roomName);
			return true;
		} else if (latestcontent.contains("#INVITEDJOINROOMAREJECT#")) {
			return true;
		} else if (latestcontent.contains("#REQUESTTEMPCHAT#")) {
			latestmessage = user.getNickname() + "请求与您临时聊天";
			intent = new Intent(context, RequestTempChatActivity.class);
			intent.putExtra("username", fromUsername);
			nt.sendMsg("临时聊天通知", latestmessage, intent, 202);
			return true;
		} else if (latestcontent.contains("#REQUESTADDINVESTMENTADVISER#")) {
			// An adviser invitation creates a type 3 conversation with the sender if none exists,
			// then posts the invitation.
			latestmessage = nickname + "邀请您成为客户经理";
			// 会话保存
			ConversationDao cd = new ConversationDao(context);
			if (!cd.isExistConversation(toUsername, fromUsername)) {
				Conversation c = new Conversation();
				c.setCid(UUID.randomUUID().toString());
				c.setFromId(toUsername);
				c.setToId(fromUsername);
				c.setToType(3);
				cd.save(c);
				RoomToggleCache.getInstance().update(SystemInit.getContext());
			}
			intent = new Intent(context, NewInvestmentAdviserActivity.class);
			intent.putExtra("orgUsername", fromUsername);
			nt.sendMsg("邀请通知", latestmessage, intent, 390);
			return true;
		} else if (latestcontent.contains("#REQUESTRECOMMENDFRIEND#")) {

			// The text after the marker names the recommended account. Department accounts open
			// the department page; others open the user profile.
			String[] temp = latestcontent.split("#REQUESTRECOMMENDFRIEND#");
			latestcontent = temp[1];
			UserInfoBean user2 = UserPage.getUserInfoByUsername(latestcontent);
			if (user2.getIsDepartment() == 1) {
				latestmessage = nickname + "向你推荐了 "
						+ user2.getDepartmentName();
				intent = new Intent(context, DepartmentInfoActivity.class);
			} else {
				latestmessage = nickname + "向你推荐了 " + user2.getNickname();
				intent = new Intent(context, UserInfoActivity.class);
			}
			intent.putExtra("username", latestcontent);
			nt.sendMsg("邀请通知", latestmessage, intent, 390);
			return true;
		}
		return false;

		
	}

	/**
	 * 聊天信息db存储
	 * @param msgId
	 * @param fromUsername
	 * @param toUsername
	 * @param iChatValue
	 * @param isMuc
	 * @param roomName
	 * @param sendTime
	 * @param isCurrentThread
	 * @return
	 */
	public UserTalk saveTextMsg(String msgId, String fromUsername,
			String toUsername, String iChatValue, boolean isMuc, String roomName, long sendTime, boolean isCurrentThread) {
		// Classifies the body by prefix: 0 text, 3 voice, 2 picture, 5 file, 6 card.
		String msg = iChatValue;
		int atype = 0;
		if (msg.startsWith("<voice_YY>|$|")) {
			atype = 3;
		}
		if (msg.startsWith("<picture_YY>|$|")) {
			atype = 2;
		}
		if (msg.startsWith("<file_YY>|$|")) {
			atype = 5;
		}
		if (msg.startsWith("<card_YY>|$|")) {
			atype = 6;
		}
		if (msg.startsWith("!<ROOM!NEW!NOTICE#")) {
			String[] temp = msg.split("!<ROOM!NEW!NOTICE#");
			msg = temp[1];
		}
		UserTalkDao tdb = new UserTalkDao(context);
		UserTalk u = new UserTalk();
		u.setUsername(toUsername);
		u.setMsgid(msgId);
		BaseUser from = UserPage.getBaseUserByUsername(fromUsername);
		u.setFromavatar(from.getAvatar());
		u.setFromnickname(from.getNickName());
		u.setFromusername(from.getUsername());
		BaseUser to = UserPage.getBaseUserByUsername(toUsername);
		u.setToavatar(to.getAvatar());
		u.setTousername(to.getUsername());
		// Group messages record the room and use the sender's room nickname when one is set.
		// Single messages use "single_talk" as room name.
		if (isMuc) {
			u.setRoomname(roomName);
			try {
				RoomToggle roomToggle = ChatRoomPage.getChatRoomStatus(roomName, fromUsername);
				if (roomToggle != null && StringUtils.isNotEmpty(roomToggle.getNickname())) {
					u.setFromnickname(roomToggle.getNickname());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			u.setRoomname("single_talk");
		}
		// 文本信息消息体content
		if (atype == 0) {
			u.setMsgcontent(msg);
		} else {
			u.setMsgcontent("");
		}
		u.setTime(sendTime);
		u.setTakestate(1);
		// StringUtils.split treats "|$|" as a set of separator characters and merges adjacent
		// ones. So "<picture_YY>|$|p/1.jpg|$|a.jpg" gives three parts: tag, path and attachment.
		// Any other part count leaves the path fields unset.
		String[] a = StringUtils.split(msg, "|$|");
		u.setMsgtype(atype);
		if (atype == 2) {
			if (a.length == 3) {
				u.setVlength("0");
				u.setPath(a[1]);
				u.setAttachfile(a[2]);
			}
		} else if (atype == 3) {
			if (a.length == 4) {
				// Voice parts 1 and 2 go to SmackCommonUtils.GenerateVoic to get a local path, and
				// part 3 is stored as the length.
				String path = SmackCommonUtils.GenerateVoic(a[1], a[2]);
				u.setVlength(a[3]);
				u.setPath(path);
			}
		} else if (atype == 5) {
			if (a.length == 4) {
				u.setVlength(a[3]);
				u.setPath(a[1]);
				u.setAttachfile(a[2]);
			}
		} else if (atype == 6) {
			// Card content is the second part and replaces the empty content set above.
			if (a.length == 2) {
				u.setMsgcontent(a[1]);
			}
		}
		// 如果在当前线程
		if (isCurrentThread) {
			// takestate 3 marks a message shown in the open chat; otherwise it stays 1.
			u.setTakestate(3);
		}
		// 屏蔽开始
		if (u.getMsgcontent() != null
				&& !u.getMsgcontent().contains("!<ROOM!NO!TALK#")
				&& !u.getMsgcontent().contains("!<ROOM!TALK#")
				&& !u.getMsgcontent().contains("!<ROOM!USER!NO!TALK#")
				&& !u.getMsgcontent().contains("!<ROOM!USER!TALK#")) {
			int id = tdb.saveMessage(u);
			// A return of -1 from saveMessage counts as failure and gives null.
			if (id == -1) {
				return null;
			}
			u.setId(id);
		}
		return u;
	}

}
