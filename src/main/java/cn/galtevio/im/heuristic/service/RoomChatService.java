/*
 * Creates a Smack multi-user chat room and submits its configuration. The room comes from
 * ChatFactory and is created under roomName. Its configuration form is answered with server
 * defaults, then given its own values for owner, name, password protection, persistence, invites,
 * a 50-user limit and description before being sent.
 */
package cn.galtevio.im.heuristic.service;

import android.content.Context;
import android.widget.Toast;

import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class RoomChatService {

	private Context context;

	public RoomChatService(Context context) {
		this.context = context;

	}

	public MultiUserChat createChatRoom(XMPPTCPConnection xmpconnection,
			String roomName, String roomId, String nickname, String roomDesc)
			throws Exception {

		// This only warns; it does not return, so the room calls below still run and any exception
		// they throw reaches the caller.
		if (!xmpconnection.isConnected()) {
			Toast.makeText(context.getApplicationContext(), "网络不可用",
					Toast.LENGTH_SHORT).show();
		}

		// 获得聊天室
		// 创建聊天室
		MultiUserChat multiUserChat = ChatFactory.createMultiUserChat(roomName,
				false);
		multiUserChat.create(roomName);

		// 获得聊天室的配置表单
		Form form = multiUserChat.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		for (Iterator<FormField> it = form.getFields().iterator(); it
				.hasNext();) {

			FormField field = it.next();
			// The answer form starts empty; copying defaults for each visible field with a
			// variable keeps settings not set below at the server's values.
			if (!field.getType().equals(FormField.Type.hidden)
					&& field.getVariable() != null) {
				// 设置默认值作为答案
				submitForm.setDefaultAnswer(field.getVariable());
			}

		}

		List owners = new ArrayList<>();
		owners.add(xmpconnection.getUser());// 用户JID
		submitForm.setAnswer("muc#roomconfig_roomowners", owners);
		// The room-name answer takes roomId, whereas roomName was used to obtain and create the
		// room.
		submitForm.setAnswer("muc#roomconfig_roomname", roomId);
		submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);
		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		// 允许占有者邀请其他人
		submitForm.setAnswer("muc#roomconfig_allowinvites", true);

		// 设置聊天室的最大在线人数
		submitForm.setAnswer("muc#roomconfig_maxusers",
				Arrays.asList(new String[] { "50" }));
		submitForm.setAnswer("muc#roomconfig_roomdesc", roomDesc);
		// 表单提交
		multiUserChat.sendConfigurationForm(submitForm);

		return multiUserChat;
	}

}
