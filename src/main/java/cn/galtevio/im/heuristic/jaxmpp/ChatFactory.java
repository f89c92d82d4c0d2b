/*
 * Hands out a Smack one-to-one Chat or a MultiUserChat, reusing the last one held in static
 * fields. It builds a new one when the name changes or when isReConnectioned is set. Room chats
 * are looked up in SystemInit.muChatCache first and are created on a miss.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import cn.galtevio.im.heuristic.utils.ConfigParam;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * 将单人聊天和多人聊天的入口抽象出来
 * 
 */

public class ChatFactory {
	private static XMPPTCPConnection connection = null;
	private static Chat chat = null;
	private static MultiUserChat multiUserChat = null;
	private static String currentChatUser = "";
	private static String currentChatRoom = "";
	/**
	 * Set by ReConnection after the connection drops; while true, every getter rebuilds its chat
	 * against the current connection.
	 */
	public static boolean isReConnectioned = false;

	/*
	 * 单人聊天
	 */
	public static Chat getChat(String userName) throws Exception {
		if(chat == null || isReConnectioned || !currentChatUser.equals(userName)){
			connection = SystemInit.getCurrentInstance();
			// createChat的第二个参数是消息监听器，这里不设置
			chat = ChatManager.getInstanceFor(connection).createChat(userName + "@"+ConfigParam.domain,null);
		}
		return chat;
	}

	/**
	 * 进入聊天室
	 *
	 * @param roomName
	 * @return
	 * @throws Exception
	 */
	public static MultiUserChat getMultiUserChat(String roomName) throws Exception {
		if(isReConnectioned || multiUserChat == null || !currentChatRoom.equals(roomName)){
			multiUserChat = SystemInit.muChatCache.getMuChat(roomName);
		}
        // On a cache miss the room is created and joined, then cached so later calls reuse the
        // joined instance.
        if (multiUserChat == null){
			multiUserChat = createMultiUserChat(roomName,true);
			SystemInit.muChatCache.putMuChat(roomName, multiUserChat);
        }
		return multiUserChat;
	}

	/**
	 * 从二维码扫描中进入群聊
	 *
	 * @param roomName
	 * @return
	 * @throws Exception
	 */
	public static MultiUserChat getMultiUserChatWithQrCode(String roomName) throws Exception {
		if(isReConnectioned || multiUserChat == null || !currentChatRoom.equals(roomName)){
			multiUserChat = SystemInit.muChatCache.getMuChat(roomName);
		}
		if (multiUserChat == null){
			// The QR-code path creates the room object without joining it and neither caches it
			// nor stores it in the static field, so joining is left to the caller.
			return createMultiUserChat(roomName,false);
		}
		return multiUserChat;
	}

	/**
	 * 创建多人聊天
	 * 
	 * @param roomName
	 * @param isJoin
	 * @return
	 * @throws Exception
	 */
	public static MultiUserChat createMultiUserChat(String roomName,boolean isJoin)
			throws Exception {
		connection = SystemInit.getCurrentInstance();
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomName+"@conference."+ConfigParam.domain);
        if (isJoin) {
            DiscussionHistory history = new DiscussionHistory();
            // Zero seconds of history means no earlier room messages are replayed on join; the
            // nickname is the full user string from the connection and the join waits up to 1000
            // ms.
            history.setSeconds(0);
            muc.join(connection.getUser(),null,history,1000);
        }
		return muc;
	}


}
