/*
 * Shows another user's profile page and lets the viewer follow or unfollow that user or open a
 * chat with them. loadUserInfo fetches the profile on a worker thread and fills the display
 * fields. It then posts message 0 to the main-thread handler, which renders those fields. The
 * follow button runs follow() on a new thread, which posts message 4 with the new follow state, or
 * -1 with a "reason". When the profile is the current user's own, both buttons are hidden and no
 * listeners are attached.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;

public class RequestTempChatActivity extends Activity {
	/**
	 * Profile of the viewed user, set by the loader thread; follow() fetches it itself only if it
	 * is still null.
	 */
	private UserInfoBean userInfo;
	/**
	 * Current user's profile, fetched lazily on the first follow() call and then reused.
	 */
	private UserInfoBean myInfo;
	/**
	 * Display values written by the loader thread before message 0 is sent and read by the handler
	 * on the main thread.
	 */
	private String account,nickname,region,autograph,avatar;
	/**
	 * 1 shows the man icon, 2 the woman icon, and any other value hides the icon; it stays 0 when
	 * the bean's sex is null.
	 */
	private int  sex;
	/**
	 * Set from the fid field at load time, then from the server's reply in follow(); it picks the
	 * request transcode and the follow button's drawable.
	 */
	private boolean isFollow;
	private TextView tv_name,tv_region,tv_autograph,iv_accounttext;
	private Button btn_sendmsg,btn_follow;
	private AvatarLoader avatarLoader;
	private ImageView iv_avatar,iv_sex;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_request_temp_chat);
	        avatarLoader = new AvatarLoader(this);
	        btn_sendmsg=(Button)findViewById(R.id.btn_sendmsg);
	        btn_follow=(Button)findViewById(R.id.btn_user_follow);
	        iv_avatar=(ImageView)findViewById(R.id.iv_avatar);
	        iv_sex=(ImageView)findViewById(R.id.iv_sex);
	        tv_name=(TextView)findViewById(R.id.tv_name);
	        tv_region=(TextView)findViewById(R.id.tv_region);
	        tv_autograph=(TextView)findViewById(R.id.tv_autograph);
	        iv_accounttext=(TextView)findViewById(R.id.accounttext);
	        
	        // The "username" extra must be present, since it is dereferenced with equals below.
	        Intent intent = getIntent();
	        final String username=intent.getStringExtra("username");
	        // Loading starts before the listeners are wired, so a tap can arrive before userInfo
	        // is set; follow() covers that case by fetching the profile itself.
	        loadUserInfo(username);
	        if (username.equals(SystemInit.getCurrentUsername())) {
	        	is_friend=true;
	        	
	        	btn_follow.setVisibility(View.GONE);
	        	btn_sendmsg.setVisibility(View.GONE);
	        } else {
	        	// follow() makes blocking lookups and a server call, so it runs on a separate
	        	// thread and reports back only through the handler.
	        	btn_follow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Thread thread=new Thread(){
							public void run(){
								follow(username);
							}
						};
						thread.start();
					}
				});
	        	
	        	btn_sendmsg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (username.equals(SystemInit.getCurrentUsername())) {
							Toast.makeText(getApplicationContext(), "不能和自己聊天", Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent();
						intent.putExtra("username", username);
						intent.setClass(RequestTempChatActivity.this, ChatActivity.class);
						startActivity(intent);
						// Finishing this page means Back from the chat skips the profile and
						// returns to the screen before it.
						RequestTempChatActivity.this.finish();
					}
				});
	        	
	        }
	        
	 }
	 boolean is_friend = false;
	  
	     /**
	      * Created on the main thread with the activity, so handleMessage runs on the UI thread.
	      * Code 0 renders the loaded profile, 4 redraws only the follow button, -1 toasts the
	      * bundle's "reason", and 3 does nothing.
	      */
	     Handler handler = new Handler(){

	    	    @Override
	    	    public void handleMessage(Message msg) {
	    	     
	    	     
	    	        Bundle b=msg.getData(); 
	    	        switch(msg.what){
	    	        case 0:
	    	       
	    	         NotificationManager notifManager=(NotificationManager)RequestTempChatActivity.this.getSystemService(RequestTempChatActivity.this.NOTIFICATION_SERVICE);
	    	         // Clears notification id 202 once the profile is shown.
	    	         notifManager.cancel(202);
	    	         tv_name.setText(nickname);
	    	         iv_accounttext.setText(account);
	    	         tv_region.setText(region);
	    	         if(isFollow){
	    	             btn_follow.setBackgroundResource(R.drawable.fans);
	    	         }else{
	    	             btn_follow.setBackgroundResource(R.drawable.focus_add);
	    	         }
	    	         
	    	         // For example, sex 2 shows the woman drawable, while 0 (no sex reported)
	    	         // hides the icon entirely.
	    	         if(sex==1){
	    	        	 iv_sex.setImageResource(R.drawable.man);
	    	         }else if(sex==2){
	    	        	 iv_sex.setImageResource(R.drawable.woman);
	    	         }else{
	    	        	 iv_sex.setVisibility(View.GONE);
	    	         }
	    	         tv_autograph.setText(autograph);
	    	         
	    	          // An empty avatar string makes showUserAvatar skip loading, so the layout's
	    	          // default image stays.
	    	          showUserAvatar(iv_avatar,avatar);
	    	          break;
	    	            
	    	        case 3:
	    	          
	    	          break;
	    	         
	    	     
	    	        case 4:
	    	            if(isFollow)
	    	              btn_follow.setBackgroundResource(R.drawable.fans);
	    	            else
	    	              btn_follow.setBackgroundResource(R.drawable.focus_add);
	    	            break;
	    	        case -1:
	    	            String reason = b.getString("reason");
	   	             	Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
	    	            break;
	    	         
	    	        }
	    	    }

	    	   };

	 /**
	  * Runs on a worker thread. It sends transcode 1701 when already following and 1700 otherwise.
	  * A server result of 1 marks the user as followed, 2 marks them as not followed, and anything
	  * else toasts the server's reason. For example, isFollow false sends 1700; a reply of 1 sets
	  * isFollow true, and message 4 switches the button to the fans drawable.
	  */
	 public void follow(String targetUsername) {
		 	String username = SystemInit.getCurrentUsername();
		 	 JSONObject json = new JSONObject();
		 	 if(myInfo==null){
		 		myInfo = UserPage.getUserInfoByUsername(username);
		 	 }
		 	 if(userInfo==null){
		 		userInfo = UserPage.getUserInfoByUsername(targetUsername);
		 	 }
		 	 // If either profile cannot be fetched, the error is shown and no request is sent.
		 	 if(userInfo == null || myInfo == null){
	 			Message msg = new Message();
	 			msg.what = -1;
	 			Bundle b = new Bundle();
	 			b.putString("reason", "操作失败，用户信息加载失败");
	 			msg.setData(b);
	 			handler.sendMessage(msg);
	 			return ;
		 	 }
		 	 json.put("username", userInfo.getUsername());
		 	 json.put("myname", myInfo.getUsername());
		     if(isFollow){
		    	 json.put("transcode", 1701);
		     }else{
		    	 json.put("transcode", 1700); 
		     }
	         JSONObject resultJson = RetrofitTools.dataTrans(json.toJSONString());
	         if(resultJson.getInteger("result").intValue()==1){
	  
	             Message msg = new Message();
	             msg.what = 4;
	             // The flag is updated before the message is sent, so the handler reads the new
	             // state.
	             isFollow=true;
	             Bundle b=new Bundle();
	             msg.setData(b);
	             handler.sendMessage(msg);
	         }else if(resultJson.getInteger("result").intValue()==2){
	             Message msg = new Message();
	             msg.what = 4;
	             isFollow=false;
	             Bundle b=new Bundle();
	             msg.setData(b);
	             handler.sendMessage(msg);
	         }else{
	        	 Message msg = new Message();
	     		 msg.what = -1;
	     		 Bundle b = new Bundle();
	     		 b.putString("reason", resultJson.getString("reason"));
	     		 msg.setData(b);
	     		 handler.sendMessage(msg);
	         }
	    }
	 
	 /**
	  * Fetches the profile using both the target and the current username. If nothing comes back,
	  * the thread returns without posting, and the page keeps its empty layout with no error
	  * shown.
	  */
	 public void loadUserInfo(final String username){
	        Log.i("MyUserInfoActivity", "获取用户基本信息");
	        Thread thread=new Thread(){
	          public void run(){
	             String currentUsername = SystemInit.getCurrentUsername();
	             userInfo = UserPage.getUserInfoByUsernames(username,currentUsername);
	             if (userInfo == null) {
	                 return;
	             }
	             if (StringUtils.isNotEmpty(userInfo.getNickname())) {
	                 nickname = userInfo.getNickname();
	             }else{
	                 nickname ="";
	             }if (StringUtils.isEmpty(userInfo.getAccount())) {
	                 account ="无";
	             }else{
	                 account =userInfo.getAccount();
	             }if ( userInfo.getSex()!=null) {
	                 sex =userInfo.getSex();
	             }
	             // Joins province, city and area with single spaces, skipping empty parts. For
	             // example, "A", "B" and an empty area give "A B"; an empty province with city "B"
	             // gives " B" with a leading space.
	             region="";
	             if (StringUtils.isNotEmpty(userInfo.getProvince())) {
	                 region=userInfo.getProvince();
	             }
	             if (StringUtils.isNotEmpty(userInfo.getCity())) {
	                 region = region+" "+userInfo.getCity();
	             }
	             if (StringUtils.isNotEmpty(userInfo.getArea())) {
	                 region = region+" "+userInfo.getArea();
	             }
	             if (StringUtils.isNotEmpty(userInfo.getAutograph())) {
	                 autograph = userInfo.getAutograph();
	             }else{
	                 autograph = "";
	             }
	             if(StringUtils.isNotEmpty(userInfo.getHttpico())){
	            	 avatar=userInfo.getHttpico();
	             }else{
	            	 avatar="";
	             }
	             // All fields are set before this message is sent, so the handler renders complete
	             // values.
	             Message msg = new Message();
	             msg.what = 0;
	             //fid字段不为空则表示已关注
	             if(StringUtils.isNotEmpty(userInfo.getFid())){
	                 isFollow=true;
	             }else{
	                 isFollow=false;
	             }
	             handler.sendMessage(msg);
	          }
	       };
	       thread.start();
	     
	    }
	 /**
	  * Tags the view with the URL, then shows any bitmap loadImage returns at once. A later
	  * download callback sets the bitmap only if the view's tag is still this same url_avatar, so
	  * a newer request on the same view is not overwritten. Null or empty URLs load nothing.
	  */
	 private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
         iamgeView.setTag(url_avatar);
         if (url_avatar != null && !url_avatar.equals("")) {
             Bitmap bitmap = avatarLoader.loadImage(iamgeView,
                     url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                         @Override
                         public void onImageDownloaded(
                                 ImageView imageView,
                                 Bitmap bitmap) {
                             if (imageView.getTag() == url_avatar) {
                                 imageView.setImageBitmap(bitmap);
                             }

                         }
                     });
             if (bitmap != null) {
                 iamgeView.setImageBitmap(bitmap);
             }
         }
     }	 
	    /**
	     * Closes the page; the public View-parameter signature lets it serve as a click handler.
	     */
	    public void back(View view) {
	    	finish();
	    }
}
