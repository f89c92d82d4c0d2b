/*
 * Shows an incoming friend request and lets the current user accept or reject it. onCreate reads
 * the requester's username and request text from the intent. It fetches the requester's profile on
 * a background thread and posts what=1 to the shared handler, which fills the views through
 * loadUserData and clears notification 100. Accepting calls the server on a worker thread,
 * refreshes the friend list, sends two chat commands and updates the request with status 1;
 * rejecting sends one chat command and updates it with status 2. Every outcome reaches the UI
 * through handler: -1 shows a reason as a toast, 0 closes the screen.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.NotificationManager;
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

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.FriendService;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 新朋友
 */
public class NewFriendActivity extends Activity {

    private Button btn_agree;
    private Button btn_disagree;
    private ImageView iv_new_friend_avatar;
    private ImageView iv_new_friend_sex;
    private TextView tv_new_friend_name;
    private TextView tv_new_friend_region;
    private TextView tv_new_friend_account;
    private TextView tv_friend_request_msg;

    private FriendDao userDao;
    /**
     * Both button paths call updateFriendRequest on this with a status (1 to accept, 2 to reject)
     * and also pass it the handler.
     */
    private FriendService friendService;
    /**
     * Written by the loader thread and read only in loadUserData, which runs on the UI thread
     * after message 1 arrives, so it is set by then.
     */
    private UserInfoBean userInfo;
    /**
     * Request text from the intent, shown after a prefix chosen by the requester's sex.
     */
    private String message;
    private AvatarLoader avatarLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_friend);

        friendService=new FriendService();
        userDao = new FriendDao(NewFriendActivity.this);
        avatarLoader=new AvatarLoader(NewFriendActivity.this);

        btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_disagree = (Button) findViewById(R.id.btn_disagree);
        // 头像
        iv_new_friend_avatar = (ImageView) findViewById(R.id.iv_new_friend_avatar);
        // 性别
        iv_new_friend_sex = (ImageView) findViewById(R.id.iv_new_friend_sex);
        tv_new_friend_name = (TextView) findViewById(R.id.tv_new_friend_name);
        tv_new_friend_region = (TextView) findViewById(R.id.tv_new_friend_region);
        tv_new_friend_account = (TextView) findViewById(R.id.tv_new_friend_account);
        tv_friend_request_msg = (TextView) findViewById(R.id.tv_friend_request_msg);

        // Both extras are read once; username is final so the listeners and threads below can
        // capture it.
        final String username = getIntent().getStringExtra("username");
        message = getIntent().getStringExtra("message");

        new Thread(){
            @Override
            public void run() {
                // The lookup runs off the UI thread; when it yields null no message is posted, so
                // the card keeps its layout defaults while both buttons stay usable.
                userInfo =UserPage.getUserInfoByUsername(username);
                if(userInfo==null){
                    return;
                }
                Message msg =new Message();
                msg.what =1;
                handler.sendMessage(msg);
            }
        }.start();

        btn_agree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This check compares against SystemInit's current username, while the reject path
                // compares against the connection's user id before the '@'.
                if(username.equals(SystemInit.getCurrentUsername())){
                    Toast.makeText(getApplicationContext(), "不能和自己成为朋友", Toast.LENGTH_LONG).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Request body: transcode 4102, the current user as username and the
                            // requester as friendname.
                            JSONObject paramObj = new JSONObject();
                            paramObj.put("transcode", 4102);
                            paramObj.put("username", SystemInit.getCurrentUsername());
                            paramObj.put("friendname", username);

                            JSONObject resultObj = RetrofitTools.dataTrans(paramObj.toJSONString());
                            // Only "1" refreshes the friend list. Any other result shows a toast,
                            // and nothing further is sent or updated.
                            if("1".equals(resultObj.getString("result"))){
                                // The friend list is refreshed before the chat commands; if a
                                // later step throws, the refresh stays done and the catch below
                                // shows a toast but keeps the screen open.
                                SystemInit.initMyFriend();
                            }else{
                                Message msg = handler.obtainMessage();
                                msg.what = -1;
                                Bundle data = new Bundle();
                                data.putString("reason", "操作失败");
                                msg.setData(data);
                                handler.sendMessage(msg);
                                return;
                            }

                            //发命令给请求方
                            Chat chat = ChatFactory.getChat(username);
                            chat.sendMessage("#BECOMEFRIEND#");
                            chat.sendMessage("#AGREEFRIEND#");
                            Log.i("friend request",username);
                            friendService.updateFriendRequest(username, SystemInit.getCurrentUsername(), handler, 1);
                            // Message 0 makes the handler call finish on the UI thread, and only
                            // after the request update returns.
                            handler.sendEmptyMessage(0);
                        }catch (Exception e){
                            e.printStackTrace();
                            Message msg = handler.obtainMessage();
                            msg.what = -1;
                            Bundle data = new Bundle();
                            data.putString("reason", "操作失败");
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });

        btn_disagree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unlike accepting, rejecting does all its work inside the click itself: getting
                // the connection, sending the chat command and updating the request.
                XMPPTCPConnection connection;
                try {
                    connection = SystemInit.getCurrentInstance();
                }catch (Exception ex){
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "网络不可用");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }
                // The own id is the connection user before the first '@', e.g. 'u1@host/res' gives
                // 'u1'; a request from that same id is refused with a toast.
                if(username.equals(connection.getUser().split("@")[0])){
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "不能和自己成为朋友");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }
                // Failures here are logged and shown as a toast, and the screen stays open.
                try{
                    Chat chat = ChatFactory.getChat(username);
                    chat.sendMessage("#REJECTFRIEND#");
                    friendService.updateFriendRequest(username,connection.getUser().split("@")[0],handler,2);
                    handler.sendEmptyMessage(0);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "操作失败");
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sex 1 and 2 pick an icon and a gendered prefix for the request text; null or any other value
     * hides the icon and uses the neutral prefix.
     */
    private void loadUserData() {
        tv_new_friend_name.setText(userInfo.getNickname());
        Integer sex = userInfo.getSex();
        if(sex!=null&&sex==1){
            iv_new_friend_sex.setImageResource(R.drawable.man);
            tv_friend_request_msg.setText("他说："+message);
        }else if(sex!=null&&sex==2){
            iv_new_friend_sex.setImageResource(R.drawable.woman);
            tv_friend_request_msg.setText("她说："+message);
        }else{
            iv_new_friend_sex.setVisibility(View.GONE);
            tv_friend_request_msg.setText("他/她说："+message);
        }
        // Non-null parts are joined, each with a trailing space, e.g. country 'A', province null,
        // area 'C' gives 'A C '; all null leaves an empty region.
        String regin="";
        if(userInfo.getCountry()!=null){
            regin =userInfo.getCountry()+" ";
        }

        if(userInfo.getProvince()!=null){
            regin +=userInfo.getProvince()+" ";
        }

        if(userInfo.getArea()!=null){
            regin+=userInfo.getArea()+" ";
        }
        tv_new_friend_region.setText(regin);
        // A missing account shows '无' rather than leaving the layout's text.
        if(userInfo.getAccount()!=null){
            tv_new_friend_account.setText(userInfo.getAccount());
        }else {
            tv_new_friend_account.setText("无");
        }

        showUserAvatar(iv_new_friend_avatar,userInfo.getHttpico());
    }

    /**
     * The URL becomes the view's tag so a late download can check the view still wants it.
     * loadImage may hand back a bitmap at once, which is set right away, or deliver one later
     * through the callback; a null or empty URL leaves the image as it is.
     */
    private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
        iamgeView.setTag(url_avatar);
        if (url_avatar != null&&!url_avatar.equals("")) {
            Bitmap avatar = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    // Reference comparison: the bitmap is applied only while the tag is still this
                    // exact string object, so a view re-tagged with another URL is not
                    // overwritten.
                    if (imageView.getTag() == url_avatar) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

            });
            if (avatar != null) {
                iamgeView.setImageBitmap(avatar);
            }
        }
    }

    public void back(View view){
        finish();
    }

    /**
     * Built with the activity, so it binds to the main thread's looper and every case runs on the
     * UI thread; worker threads post here instead of touching views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case -1:
                    String reason = data.getString("reason");
                    Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    finish();
                    break;
                case 1:
                    loadUserData();
                    //清空通知栏
                    NotificationManager notificationManager = (NotificationManager)NewFriendActivity.this.getSystemService(NOTIFICATION_SERVICE);
                    // Notification 100 is cleared only once the profile has loaded; if the lookup
                    // yields null it stays.
                    notificationManager.cancel(100);
                    break;
            }
        }
    };

}
