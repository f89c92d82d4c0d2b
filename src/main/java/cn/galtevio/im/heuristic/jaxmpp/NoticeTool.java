/*
 * Posts status-bar notifications that open an activity when tapped. Both sendmsg overloads use the
 * fixed id 1000 and always sound, so each replaces the last. sendMsg uses the caller's request
 * code as the id and plays sound at most once per window tracked in static lastNoticeTime. That
 * field is shared by every instance, and sendmsgsound only looks up the default ringtone.
 */
package cn.galtevio.im.heuristic.jaxmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import cn.galtevio.im.heuristic.take.R;

import java.util.Date;

public class NoticeTool {
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	/**
	 * One fixed id means each sendmsg notification replaces the previous one.
	 */
	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificatioManager = null;
	/**
	 * Static, so the sound throttle spans all instances; 0 means nothing has sounded yet.
	 */
	private static long lastNoticeTime;
	private Context context;

	public NoticeTool(Context context) {
		this.context = context;
	}

	public void sendmsg(String title, String sendmsg, Class noticeClass) {
		messageNotificatioManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		messageIntent = new Intent(context, noticeClass);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes calls for the same activity class share
		// one PendingIntent.
		messagePendingIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		messageNotification = new Notification.Builder(context).setContentTitle(title).setContentText(sendmsg).setSmallIcon(R.drawable.logo).setContentIntent(messagePendingIntent).build();
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotificatioManager.notify(messageNotificationID, messageNotification);

	}

	public void sendMsg(String title,String sendMsg, Intent intent, int requestCode){
		messageNotificatioManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null intent yields a notification that opens nothing when tapped.
		if (intent == null) {
			messagePendingIntent = null;
		}else{
			// The request code both distinguishes the PendingIntent and serves as the notification
			// id, so a repeated code replaces the earlier notification.
			messagePendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		messageNotification = new Notification.Builder(context).setContentTitle(title).setContentText(sendMsg).setSmallIcon(R.drawable.logo).setContentIntent(messagePendingIntent).build();
		// The notification is removed when the user taps it.
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		if (0 == lastNoticeTime){
			lastNoticeTime = new Date().getTime();
			messageNotification.defaults = Notification.DEFAULT_SOUND;
		}else{
			// Integer seconds: 3999 ms gives 3, which is not over 3, so only lights; 4000 ms gives
			// 4 and sounds, so sound needs at least 4 s between notices.
			long dtl = (new Date().getTime()-lastNoticeTime)/1000;
			if (dtl>3){
				lastNoticeTime = new Date().getTime();
				messageNotification.defaults = Notification.DEFAULT_SOUND;
			}else {
				messageNotification.defaults = Notification.DEFAULT_LIGHTS;
			}
		}
		messageNotificatioManager.notify(requestCode,messageNotification);
	}

	// 仅获取通知铃声，不播放
	public void sendmsgsound(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		RingtoneManager.getRingtone(context, notification);
	}

	public void sendmsg(String title, String sendmsg, Intent messageIntent) {
		// Shares id 1000 with the other sendmsg overload, so the two replace each other.
		this.messageIntent = messageIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent with
		// request code 0.
		messagePendingIntent = PendingIntent.getActivity(context, 0, this.messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		messageNotification = new Notification.Builder(context).setContentTitle(title).setContentText(sendmsg).setSmallIcon(R.drawable.logo).setContentIntent(messagePendingIntent).build();
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotificatioManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		messageNotificatioManager.notify(messageNotificationID, messageNotification);
	}

}
