/*
 * Runs the app's XMPP session through one static connection and the static context, preferences
 * and notice tool that every method shares. autoLogin stores the context, creates the media
 * folders, then on a background thread registers the user when the profile server does not know
 * them and logs in with the stored credentials. Registration uses a short-lived admin connection
 * that is closed and nulled afterwards, so the later login builds a fresh one. After a fresh
 * login, listeners are attached and the friend list is copied into the local database. On any
 * authenticated connection, rooms are joined, offline messages are fetched and stored, and the
 * room toggle cache is refreshed. init must run first, because the preferences and notice helpers
 * are built from the stored context.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.cache.MultiUserChatCache;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.PreferencesService;
import cn.galtevio.im.heuristic.utils.BroadcastUtil;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.ServerInterfaceUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 *	系统初始化类.
 *	整个系统的入口方法
 */

public class SystemInit {


	/**
	 * The one connection all methods share: getNewConnection replaces it, autoRegisterUser nulls
	 * it after disconnecting, and doLogin builds a new one whenever it is null.
	 */
	private static XMPPTCPConnection connection;
	private static Context context;
	/**
	 * Password stored with every user that autoRegisterUser registers or switches to; doLogin
	 * later reads it back from preferences.
	 */
	private static final String DEFAULT_MM = "<DEFAULT_PASSWORD>";
	
	private static PreferencesService pfService;
	private static NoticeTool notice;
	/**
	 * Joined rooms keyed by room name: joinMucChat() empties and refills it, and
	 * joinMucChat(String) adds one.
	 */
	public static MultiUserChatCache muChatCache;

	static {
		// Loading the ReconnectionManager class runs its static initializer; the cache is created
		// only if that load does not throw.
		try {
			// 确保重连管理器被加载
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
			muChatCache = new MultiUserChatCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void init(Context context) {
		// Only the first context is kept; later calls with a different context are ignored.
		if (SystemInit.context == null) {
			SystemInit.context = context;
		}
	}

    public static void autoLogin(Context context, final String userPhone, final String nickname, final String headimg) {
        /**============================== 自动登录   ===============================**/
        SystemInit.init(context);
        RetrofitTools.init(context);
        SystemInit.initFile();
        // Registration, login and profile updates run on a new thread, which keeps their network
        // work off the caller's thread.
        new Thread() {
            public void run() {

                /**============================== 校验username   ===============================**/
                SystemInit.autoRegisterUser(userPhone, nickname, headimg);
                /**============================== 登录到XMPP服务器   ===============================**/
                SystemInit.doLogin(null);

                // doLogin(null) catches login exceptions, so the nickname and avatar updates run
                // even when login fails with an exception.
                ServerInterfaceUtil.updateNickname(nickname);
                ServerInterfaceUtil.updateUserImg(headimg);
            }
        }.start();

    }

	
	/**
	 * Three cases. If the user exists and is already current, nothing changes. If the user exists
	 * but is not current, they become current with the default password and any open connection is
	 * dropped so doLogin reconnects as them. If the user is unknown, an admin connection is opened
	 * and a request with transcode 1000 is sent; result 1 leads to profile and account creation.
	 * All exceptions are printed and swallowed.
	 */
	public static void autoRegisterUser(String username, String nickname, String headimg) {
		try {
            UserInfoBean userInfo = UserPage.getUserInfoByUsername(username);
            if (username != null && userInfo != null
                    && username.equals(getCurrentUsername())) {
                return;
            }
            if (userInfo != null) {
                getService().setCurrentUser(username, DEFAULT_MM);
                // 换用户时断开上一个用户的连接, 由doLogin重新登录
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                return;
            }
            // doAddUser closes any current connection and logs in as the admin on a new one;
            // addUserInfoToServer uses that connection for createAccount.
            loginAdminAdder("adduser", "<ADMIN_PASSWORD>");
            connection = getCurrentInstance();
            try {

            JSONObject object = new JSONObject();
            object.put("transcode", 1000);
            object.put("username", username);

            JSONObject jsonObj = RetrofitTools.dataTrans(object.toJSONString());
            // getInteger returns an Integer that is unboxed here, so a response without result
            // throws NullPointerException, which the outer catch prints.
            int result = jsonObj.getInteger("result");
            if (result == 1) {
                UserInfoBean bean = new UserInfoBean();
                bean.setUsername(username);
                bean.setPassword(DEFAULT_MM);
                bean.setNickname(nickname);
                bean.setHttpico(headimg);
                addUserInfoToServer(bean);
            }
            } finally {
            // 管理员连接只用于注册, 用户自己的连接由doLogin建立
            connection.disconnect();
            // Leaving connection null makes the following doLogin build a fresh connection for the
            // new user.
            connection = null;
            }
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The XMPP account is created and the user made current only when the profile server answers
	 * result 1. It expects connection to be the admin connection opened by loginAdminAdder.
	 */
	private static void addUserInfoToServer(UserInfoBean bean) throws IOException, XMPPException, SmackException {
		JSONObject jsonObj = UserPage.addExUserInfo(bean);
		int result = jsonObj.getInteger("result");
		if(result==1){
			if(!connection.isConnected()){
				connection.connect();
			}
			// Smack refuses account operations over a connection without TLS unless this default
			// is set, and getNewConnection only asks for TLS when the server offers it.
			AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
			AccountManager addmanager = AccountManager.getInstance(connection);
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", bean.getUsername());
			addmanager.createAccount(bean.getUsername(), bean.getPassword(),map);
			// Stores DEFAULT_MM rather than bean.getPassword(); both are the same because
			// autoRegisterUser set the bean's password to it.
			getService().setCurrentUser(bean.getUsername(), DEFAULT_MM);
		}
	}
	
	/**
	 * 描述: 一次性完成登陆操作（如果服务器有错则返回错误编号）<br>
	 *
	 * @param handler 警告方法
	 */
	public static void doLogin(Handler handler) {
		String username = getCurrentUsername();
		
		RetrofitTools.init(context);
		// Cached images, avatars and temp files are deleted before every attempt, even when no
		// user is stored.
		clearHistoryFile();

		if (username != null && !username.isEmpty()) {
			try {
				SystemInit.doLogin();
			} catch (Exception e) {
				e.printStackTrace();
				if(handler!=null)
					handler.sendEmptyMessage(-1);
				return;
			}
		}else{
			if(handler!=null)
				handler.sendEmptyMessage(0);
		}
	}
	
	
	private static void clearHistoryFile() {
		// Deletes the img, avatar and temp folders; the voice folder that initFile creates is left
		// alone.
		FileUtil.deleteDirectory("/sdcard/LIM/img/");
		FileUtil.deleteDirectory("/sdcard/LIM/avatar/");
		FileUtil.deleteDirectory("/sdcard/LIM/temp/");
	}

	public static Context getContext(){
		return context;
	}
	
	/**
	 * Created lazily from whatever context init stored, so the first call must come after init.
	 */
	public static PreferencesService getService(){
		if(pfService==null)
			pfService=new PreferencesService(context);
		return pfService;
	}
	public static NoticeTool getNotice(){
		if(notice==null)
			notice = new NoticeTool(context);
		return notice;
	}

	public static String getCurrentUsername() {
		return getService().getCurrentUsername();
	}
	
	public static void initFile() {
		// Creates the img, avatar and voice folders when they are missing.
		File file = new File("/sdcard/LIM/img/");
		if (!file.exists()) {
			file.mkdirs();
		}
		File file2 = new File("/sdcard/LIM/avatar/");
		if (!file2.exists()) {
			file2.mkdirs();
		}
		File file3 = new File("/sdcard/LIM/voice/");
		if (!file3.exists()) {
			file3.mkdirs();
		}
	}
	

	public static String getCurrentPassword() {
		return getService().getCurrentPassword();
	}

	/**
	 * Builds a new connection and overwrites the field without disconnecting the old one; doLogin
	 * calls it only when connection is null, and reLogin and doAddUser disconnect first.
	 */
	public static XMPPTCPConnection getNewConnection() {
		connection = null;
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();  
		builder.setHost(ConfigParam.XMPP_HOST);  
		builder.setPort(ConfigParam.XMPP_PORT);  
		builder.setServiceName(ConfigParam.domain);
		// TLS is used when the server offers it; otherwise the connection stays unencrypted.
		builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);  
		builder.setDebuggerEnabled(true);  
		// Sends the initial available presence on login, so contacts see the user online.
		builder.setSendPresence(true);  
		connection = new XMPPTCPConnection(builder.build());
		return connection;
	}
	
	
	private static void addListener(){
		// Listeners are added only to an authenticated connection; callers reach this once after
		// each fresh login, so each connection gets one set.
		if(connection!=null && connection.isConnected() && connection.isAuthenticated()){
			ReConnection rc = new ReConnection(context);
			connection.addConnectionListener(rc);
			Log.i("连接侦听", "连接侦听");
			
			Roster roster = Roster.getInstanceFor(connection);
			RosterListener uc = new UcRosterListener();
			roster.addRosterListener(uc);
			
			StanzaTypeFilter presenceFilter = new StanzaTypeFilter(Presence.class);
			StanzaListener myListener = new MyListener(context);
			// Sync stanza listeners are invoked in arrival order, so presences and messages are
			// processed one at a time.
			connection.addSyncStanzaListener(myListener, presenceFilter);
			
			StanzaTypeFilter mf = new StanzaTypeFilter(Message.class);
			StanzaListener ml = new MsgListener(context);
			connection.addSyncStanzaListener(ml, mf);
			
			//保存登录状态
			getService().writeShare("is_auto_login", true);
		}
	}
	
	public static XMPPTCPConnection getCurrentInstance() {
		return connection;
	}

	/**
	 * Reuses the existing connection and performs only the steps not yet done. Listeners and
	 * friend sync run only right after a fresh login, while room joins, offline messages and the
	 * toggle refresh run on every call that ends authenticated.
	 */
	public static void doLogin() throws Exception {
		String username = getService().getCurrentUsername();
		String password = getService().getCurrentPassword();
		
		if(connection==null){
			getNewConnection();
		}
		if (!connection.isConnected()) {
			try {
				connection.connect();
			} catch (Exception e) {
				e.printStackTrace();
				// A connect failure is rethrown as a bare RuntimeException, which doLogin(Handler)
				// turns into message -1.
				throw new RuntimeException();
			}
		}

		if (!connection.isAuthenticated()) {
			Log.i("LOGIN username:", username);
			connection.login(username, password);
			getService().writeShare("openfire_error", false);
	
			addListener();
			initMyFriend();
		}
		// This is a separate check rather than an else, so a call that has just logged in
		// continues to rooms and offline messages.
		if (connection.isAuthenticated()) {
			joinMucChat();
			getLostMessage(username);
			RoomToggleCache.getInstance().update(context);
		}
	}
	
	/**
	 * If isChange is false, it connects and logs in, then returns before storing credentials,
	 * adding listeners, syncing friends or joining rooms. If isChange is true, it does the full
	 * setup. When already authenticated it skips the login and runs the post-login steps whatever
	 * isChange is.
	 */
	private static void doLogin(String username, String password, boolean isChange)
			throws org.jivesoftware.smack.SmackException, IOException,
			XMPPException {
		if(connection==null)
			getNewConnection();
		if (!connection.isConnected()) {
			connection.connect();
		}
		if (!connection.isAuthenticated()) {
			connection.login(username, password);
			if(!isChange){
				return;
			}
			getService().setCurrentUser(username, password);
			getService().writeShare("openfire_error", false);
			BroadcastUtil.sendBroadcast(context, "broadcast_server_error");
			addListener();
			initMyFriend();
		}
		if (connection.isAuthenticated()) {
			getLostMessage(username);
			joinMucChat();
			RoomToggleCache.getInstance().update(context);
		}
	}
	
	
	//添加用户
	private static void doAddUser(String username, String password) throws Exception {
		// Any existing connection, including the user's own, is closed and replaced;
		// autoRegisterUser's finally and the following doLogin then restore the user's connection.
		if (connection != null) {
			connection.disconnect();
		}
		getNewConnection();
		if (!connection.isConnected()) {
			connection.connect();
		}
		if (!connection.isAuthenticated()) {
			connection.login(username, password);
		}
	}
	
	/**
	 * 描述: XMPP登陆操作,会抛出各种异常让用方法捕捉.如果成功登陆则使用单例<br>
	 * @param password 密码
	 * @throws SmackException 
	 */
	public static void login(String username,String password,boolean isChange) throws SmackException, IOException, XMPPException{
		// Null or empty credentials are reported as NullPointerException before any network work.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			throw new NullPointerException();
		}
		Log.i("LOGIN username:", username);
		doLogin(username,password,isChange);
	}
	
	//管理员用户登录
	public static void loginAdminAdder(String username,String password) throws SmackException, IOException, Exception {
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			throw new NullPointerException();
		}
		Log.i("LOGIN username:", username);
		doAddUser(username,password);
	}
	
	/**
	 * 描述: 加入组聊<br>
	 */
	public static void joinMucChat(){
		// An empty stored username skips room joining.
		if("".equals(getService().getCurrentUsername()))
			return;
		
		// Bare JID, e.g. user u on domain d gives u@d; it is both the key for the room list query
		// and the nickname used in each room.
		String fName=getService().getCurrentUsername()+"@"+ConfigParam.domain;

		JSONArray jsonA = RoomPage.getMyRoomList(fName);
		if(jsonA == null) return;

		MultiUserChatManager mgr = MultiUserChatManager.getInstanceFor(connection);
		// The cache is cleared before the loop, so rooms that fail to join and rooms no longer
		// listed are both absent afterwards.
		muChatCache.removeAll();
		for (int i=0; i< jsonA.size(); i++) {
            JSONObject obj = jsonA.getJSONObject(i);
			try {
				String roomName=obj.getString("name");
				MultiUserChat muChat = mgr.getMultiUserChat(roomName+"@conference."+ConfigParam.domain);
				DiscussionHistory his = new DiscussionHistory();
				his.setSeconds(0);//从组聊创建开始算 防止重复拉过期信息
				// Waits up to 1000 ms for the join reply; a timeout throws NoResponseException,
				// which is printed before the loop moves to the next room.
				muChat.join(fName,null,his,1000L);
				muChatCache.putMuChat(roomName, muChat);
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Fetches offline messages with transcode 20001 and runs each through a MsgListener as if it
     * had just arrived. Each message gets its notice first, then the auto-reply check, the ignore
     * check, the save, a receipt on the admin_callback chat, and the broadcast.
     */
    public static void getLostMessage(String username){
        //拉取离线消息
        JSONObject object = new JSONObject();
        object.put("transcode", 20001);
        object.put("username", username);
        JSONObject jsonObj = RetrofitTools.dataTrans(object.toJSONString());
        // getIntValue yields 0 when result is missing, so such a response is skipped silently.
        int result = jsonObj.getIntValue("result");
        if(result==1){
            String lostMessage = jsonObj.getString("messages");
            if (StringUtils.isEmpty(lostMessage)) return;
            JSONArray jsonA = JSONArray.parseArray(lostMessage);
            MsgListener msg = new MsgListener(context);
            boolean room = false;
            for (int i = 0; i < jsonA.size(); i++) {
                JSONObject obj = jsonA.getJSONObject(i);
                // Reset for every message, so only a non-empty room field marks it as a group
                // message.
                room = false;
                String mid = obj.getString("id");
                String groupId = obj.getString("room");
                String from = obj.getString("from");
                String body = obj.getString("body");
                long sendTime = obj.getLongValue("time");

                if (StringUtils.isNotEmpty(groupId)) {
                    room = true;
                }
                // Entries without id or body are skipped before any notice or receipt.
                if (mid == null || body == null) continue;
                //--------------------------------------更新概要和角标-------------
                msg.initNotice(groupId, from, username, false, body);

                // With exactly one separator, e.g. x<&%]hello, only hello is kept; with none, or
                // more than one as in a<&%]b<&%]c, the body is unchanged.
                String[] tagArr = body.split("<&%]");
                if (tagArr.length == 2) {
                    body = tagArr[1];
                }
                // 初始化完成后，判断是否是自动回复的消息，如果是则保存然后什么都不做
                if (msg.doRequestChatMessage(from, username, body)) {
                    try {
                        // Handled auto-reply messages are still acknowledged with their id, but
                        // they are not saved or broadcast here.
                        ChatFactory.getChat("admin_callback").sendMessage("!>RECEIPT<" + mid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                //--------------------------------------更新概要和角标-------------

                // 判断是否是被忽略的用户
                boolean isIgnore = msg.isIgnoreFollow(from, username);
                // Ignored senders are acknowledged but never saved.
                if (isIgnore) {
                    try {
                        ChatFactory.getChat("admin_callback").sendMessage("!>RECEIPT<" + mid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                UserTalk userTalk = msg.saveTextMsg(mid, from, username, body, room, groupId, sendTime, false);
                //回执
                try {
                    // The receipt is sent after the save even when saveTextMsg returns null; a
                    // send failure is printed and processing continues.
                    ChatFactory.getChat("admin_callback").sendMessage("!>RECEIPT<" + mid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null UserTalk skips the conversation update and the broadcast.
                if (userTalk != null) {
                    // 更新系统聊天表
                    msg.updateConversation(room, userTalk);
                    Log.i("Message Listener", "聊天信息存储完毕，开始发送广播...");
                    msg.sendBroadcast(userTalk);
                }
            }
        }
    }


	/**
	 * 描述: 加入组聊<br>
	 */
	public static void joinMucChat(String roomName){
		// Joins one room and adds it to the cache without clearing the cache; on failure the error
		// is printed and the room is not cached.
		String fName=getService().getCurrentUsername()+"@"+ConfigParam.domain;
		MultiUserChat muChat=MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomName+"@conference."+ConfigParam.domain);
		try {

				DiscussionHistory his = new DiscussionHistory();
				his.setSeconds(0);//从组聊创建开始算 防止重复拉过期信息
				muChat.join(fName, null, his, 1000L);
				muChatCache.putMuChat(roomName, muChat);

		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 描述: 加入好友<br>
	 */
	public static void initMyFriend(){
		// Mirrors the server friend list into the local table. If the user's own profile is
		// missing or has isDepartment 1, local friends are wiped. A null list from the server
		// leaves them untouched; otherwise the table is rebuilt.
		FriendDao dao=new FriendDao(context);
		String cName = getService().getCurrentUsername();
		UserInfoBean myInfo = UserPage.getUserInfoByUsername(cName);

		if (myInfo != null && 1 != myInfo.getIsDepartment()) {
			try {
				List<UserInfoBean> linkMans = UserPage.getFriendsFromServer(cName);
				if (linkMans == null) {
					return;
				}
				// Cleared before the empty check, so an empty server list leaves no local friends.
				dao.deleteAllFriends();
				if(linkMans.isEmpty()){
	        		return;
	        	}else{
					List<Friend> friends = new ArrayList<Friend>();
	        		for (UserInfoBean user : linkMans) {
	        			// Entries with isDepartment 1 are left out of the saved list.
	        			if (1 != user.getIsDepartment()) {
		        			Friend friend = new Friend();
		        			friend.setUsername(user.getUsername());
		        			friend.setNick(user.getNickname());
		        			friend.setAvatar(user.getHttpico());
		        			friend.setIsIA(user.getIsIA());
		        			friend.setIsKol(user.getIsKol());
		        			friends.add(friend);
	        			}
	      			}
	        		dao.saveFriendList(friends);
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dao.deleteAllFriends();
		}
	}

	public static void reLogin(String username,String password) throws SmackException, IOException, XMPPException{
		// Unlike doLogin, this always tears down and rebuilds the connection and logs in, and it
		// skips the friend sync; connection must be non-null on entry.
		connection.disconnect();
		getNewConnection();
		connection.connect();
		connection.login(username, password);
		addListener();
		if (connection.isAuthenticated()) {
			joinMucChat();
			getLostMessage(username);
			RoomToggleCache.getInstance().update(context);

		}

		//保存登录状态
		getService().writeShare("is_auto_login", true);
		// These flags are written even when the authentication check above fails.
		getService().writeShare("openfire_error", false);
	}
}
