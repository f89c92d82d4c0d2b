/*
 * Android service that on each start sets "isload" to "0". When the is_auto_login preference is
 * true, it also initializes SystemInit and RetrofitTools and calls SystemInit.doLogin on a
 * background thread. It cannot be bound, since onBind returns null. sendmsg posts a sound
 * notification that opens a given activity class.
 */
package cn.galtevio.im.heuristic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;

public class UserBinderSerivce extends Service {

	private static final String TAG="UserService";
	private Context context;
	private PreferencesService preference;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	/**
	 * A fixed ID means each sendmsg replaces the previous notification rather than adding another.
	 */
	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		preference = new PreferencesService(context);
		preference.writeShare("isload", "0");
		// getBooleanValue gives false for a missing key, so auto-login runs only after the
		// preference was written as true.
		if (preference.getBooleanValue("is_auto_login")) {
			Log.i("测试广播", "jgPushInit start");
			new Thread(new Runnable() {

				@Override
				public void run() {
					SystemInit.init(context);
					RetrofitTools.init(context);
					// doLogin failures are printed and dropped, and the service itself is not
					// stopped.
					try {
						SystemInit.doLogin();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).start();

			Log.i("测试广播", "jgPushInit finish");
			flags = 0;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Builds the notification from the context field set in onStartCommand, so it depends on that
	 * having run first; assigning defaults to DEFAULT_SOUND alone gives sound but no default
	 * vibration or lights.
	 */
	public void sendmsg(String title,String content,Class cls){
			
	      //获取 NotificationManager 实例 
	        messageNotificationManager = (NotificationManager) this 
	                .getSystemService(NOTIFICATION_SERVICE); 
	        //实例化Intent 
	        messageIntent = new Intent(UserBinderSerivce.this, cls); 
	        //设置PendingIntent 
	        messagePendingIntent = PendingIntent.getActivity(
	        		UserBinderSerivce.this,0, messageIntent , 0); 
	        //构建Notification对象 
	        messageNotification = new Notification.Builder(context) 
	                .setContentTitle(title) //标题 
	                .setContentText(content) //内容
	                .setSmallIcon(R.drawable.logo) //小图标 
	                .setContentIntent(messagePendingIntent) //PendingIntent 
	                .build(); //重点，4.1之前的版本是getNotification()方法 
	        //添加声音提示 
	        messageNotification.defaults=Notification.DEFAULT_SOUND; 
	        //发出通知 
	        messageNotificationManager.notify(messageNotificationID, messageNotification); 
	}

	@Override
	public void onDestroy() {
		Log.i("测试广播", "onDestroy");
	}
	
	
	
	
}
