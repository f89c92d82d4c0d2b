/*
 * Handles incoming presence stanzas; other stanza types are ignored. It raises a notice when an
 * admin removes the current user from a room. It also processes friend subscriptions: it
 * auto-accepts subscribe requests, saves new friends on subscribed and deletes them on
 * unsubscribe. Each friend change is broadcast as "broadcast_friend_changed" with method "1" for
 * added or "2" for removed.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.take.Mainpager;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 用于监听收到的用户状态消息
 *
 */
public class MyListener implements StanzaListener {

	private Context context;

	public MyListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
		NoticeTool notice = SystemInit.getNotice();
		String userName = SystemInit.getCurrentUsername();
		if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			String fromUser = presence.getFrom();
			String toUser = presence.getTo();
			Log.i("presence type", presence.getType().toString());
			// Available presences end here; unavailable ones fall through but match none of the
			// subscription branches below.
			if (presence.getType().equals(Presence.Type.available)) {
				// 用户上线
				return;
			} else if (presence.getType().equals(Presence.Type.unavailable)) {
				// 用户下线
				String packetStr = packet.toString();
				//判断是否有管理员将用户从群聊移除
				boolean isKickOff = StringUtils.contains(packetStr, "<status code='301'/>");
				boolean isActor = StringUtils.contains(packetStr, "<actor jid");
				if (isKickOff && isActor ){
					if (StringUtils.equals(userName,toUser.split("@")[0])){
						String roomName = presence.getFrom().split("@")[0];
						OfMucRoom  ofMucRoom = RoomPage.getRoomByRoomName(roomName);
						Log.i("移除群聊",ofMucRoom.getNaturalname());
						notice.sendmsg("群聊通知","您已被移出群聊-"+ofMucRoom.getNaturalname(),Mainpager.class);

					}
				}
			}

			// 添加好友申请相关业务
			UserInfoBean user = UserPage.getUserInfoByUsername(fromUser
					.split("@")[0]);
			FriendDao friendDao = new FriendDao(context);
			// The nickname falls back to the sender's local part when no profile is found.
			String nick = "";
			if (user != null){
				nick = user.getNickname();
			}else{
				nick = fromUser.split("@")[0];
			}
			if (presence.getType().equals(Presence.Type.subscribe)) {
                // Requests from senders with no profile are dropped without a reply.
                if (user == null){
                    return;
                }
				// Replying "subscribed" accepts the request automatically, then the friend list is
				// reloaded before the UI is told.
				Presence presence2 = new Presence(Presence.Type.subscribed);
				presence2.setTo(user.getUsername()+"@"+ConfigParam.domain);
				SystemInit.getCurrentInstance().sendStanza(presence2);
				SystemInit.initMyFriend();
				Log.i("加好友", fromUser + "加" + toUser + "为好友");

				// 此时是接收好友申请，发送一个同意好友的广播，应该是发送一个相关业务代号，根据业务处理加好友
				String info = user.getNickname()+"加您为好友！";
				Intent intent = new Intent();
				intent.putExtra("method", "1");
				intent.putExtra("username", fromUser);
				intent.putExtra("response", info);
				intent.setAction("broadcast_friend_changed");
				context.sendBroadcast(intent);

			} else if (presence.getType().equals(Presence.Type.subscribed)) {

				String info = nick+"加您为好友";
				// The friend is saved only if a profile exists and the name is not already stored;
				// the notice and broadcast go out either way.
				if (user != null){
					Friend   friend = friendDao.getFriendByName(user.getUsername());
					if (friend == null){
						friend = new Friend();
						friend.setUsername(user.getUsername());
						friend.setNick(user.getNickname());
						friend.setAvatar(user.getHttpico());
						friend.setIsIA(user.getIsIA());
						friend.setIsKol(user.getIsKol());
						friendDao.saveFriend(friend);
					}
				}
				// 此时是接收别人同意好友的广播
				notice.sendmsg("好友通知", info, Mainpager.class);
				Intent intent = new Intent();
				intent.putExtra("method", "1");
				intent.putExtra("username", fromUser);
				intent.putExtra("response", info);
				intent.setAction("broadcast_friend_changed");
				context.sendBroadcast(intent);

			} else if (presence.getType().equals(Presence.Type.unsubscribe)) {

				// 此时是接收删除好友的广播，应该是发送一个相关业务代号，根据业务处理删除好友
                if (user == null){
                    return;
                }
				String info = nick+"将你从好友列表移除！";
				notice.sendmsg("好友通知", info, Mainpager.class);
				//好友被动删除
				friendDao.deleteContact(user.getUsername());
				Intent intent = new Intent();
				intent.putExtra("method", "2");
				intent.putExtra("username", fromUser);
				intent.putExtra("response", info);
				intent.setAction("broadcast_friend_changed");
				context.sendBroadcast(intent);

			}
		}

	}

}
