/*
 * Listens to the XMPP connection; most callbacks only log. On a plain close it disconnects the
 * current instance if it is still connected. On an error caused by a stream conflict it sends the
 * user to the login screen. On any other error it clears cached rooms, flags ChatFactory to
 * rebuild, marks openfire_error and retries login on a timer until an authenticated connection
 * exists.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.galtevio.im.heuristic.take.LoginActivity;
import cn.galtevio.im.heuristic.utils.BroadcastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ReConnection implements ConnectionListener{
	private Context context;
	/**
	 * Delay in milliseconds between login retries.
	 */
	private  int logintime=3*1000;
	private Timer timer;

	public ReConnection(Context context)
	{
		this.context=context;
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean resumed) {
		Log.i("ReConnection", "已认证");
	}

	@Override
	public void connected(XMPPConnection connection) {
		Log.i("ReConnection", "已连接");
	}

	@Override
	public void connectionClosed() {
		Log.i("ReConnection", "连接关闭");
		XMPPTCPConnection connection = null;
		try {
			connection = SystemInit.getCurrentInstance();
			if (connection!=null){
				if (connection.isConnected()){
					connection.disconnect();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.i("ReConnection", "连接关闭错误"+e.getLocalizedMessage());
		// A stream conflict error is what the server sends when another session takes over this
		// account, so the user is sent to log in again.
		if (e.getLocalizedMessage()!=null && e.getLocalizedMessage().contains("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>")) {
			Intent intent = new Intent(context,LoginActivity.class) ;
			intent.putExtra("otherPhoneLogin", "1");
			// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
			// drops the existing screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
		}else{
			// 没有被挤下线，这里应该是超时，重新登录
			Log.i("ReConnection", "开始重新连接");
			// Cached rooms belong to the dead connection; clearing them, together with the flag
			// below, forces ChatFactory to rejoin.
			SystemInit.muChatCache.removeAll();
			ChatFactory.isReConnectioned = true;
			SystemInit.getService().writeShare("openfire_error",true);
			timer = new Timer();
			ReConnectionTimeTask  tt = new ReConnectionTimeTask();
			// The first attempt runs after 1 s, then every 3 s until the task cancels the timer.
			timer.schedule(tt,1*1000,logintime);
			// The same broadcast is sent on failure and on recovery; only the openfire_error value
			// written before it differs.
			BroadcastUtil.sendBroadcast(context,"broadcast_server_error");
		}
	}
	
	@Override
	public void reconnectingIn(int seconds) {
		Log.i("ReConnection", "reconnectingIn");
	}
	
	@Override
	public void reconnectionFailed(Exception e) {
		Log.i("ReConnection", "reconnectionFailed");
	}
	@Override
	public void reconnectionSuccessful() {
		Log.i("ReConnection", "重新链接成功");
	}

	class ReConnectionTimeTask extends TimerTask{

        @Override
        public void run() {
            try {
                // Each attempt reinitialises first; with no saved username it skips login and the
                // timer keeps ticking.
                SystemInit.init(context.getApplicationContext());
                if (StringUtils.isNotEmpty(SystemInit.getCurrentUsername())) {
                    SystemInit.doLogin();
                    XMPPTCPConnection connection = SystemInit.getCurrentInstance();
                    // Only a connected and authenticated instance ends the retries; anything else,
                    // including an exception, leaves the next tick to try again.
                    if (connection!= null && connection.isConnected()&&connection.isAuthenticated()){
                        SystemInit.getService().writeShare("openfire_error",false);
                        BroadcastUtil.sendBroadcast(context,"broadcast_server_error");
                        timer.cancel();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
