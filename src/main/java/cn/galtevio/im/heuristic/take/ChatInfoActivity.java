/*
 * Shows the details screen for a one-to-one chat: the partner's profile, a follow button, "stick
 * to top" and "no disturb" switches, and links to the chat's record and file screens. onCreate
 * wires the views and starts two worker threads. loadUserInfo fills the profile fields and
 * initRoomToggle fetches the switch states. Every network call runs on its own thread, writes its
 * result into shared fields, and posts a numbered message. The single handler then updates the
 * views on the thread that created the activity, since no worker touches a view directly.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.ChatRoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 单一聊天查看详情的界面
 *
 */
public class ChatInfoActivity extends Activity {

    private Button btn_sendTempMsg, btn_sendmsg, btn_follow;
    private ImageView iv_avatar, iv_sex;
    private TextView tv_name, tv_region, tv_autograph,iv_accounttext;
    /**
     * Profile beans for the partner and the current user; userInfo is set by loadUserInfo, and
     * follow fetches either one only if it is still null.
     */
    private UserInfoBean userInfo, myInfo;
    /**
     * Display strings written by the loadUserInfo thread and read by handler case 0, so they are
     * only valid once message 0 has arrived.
     */
    private String nickname, account, region, autograph, avatar,roomName;
    private int sex;
    /**
     * isFollow starts from the loaded profile, is flipped by the server's answer in follow, and is
     * rendered by handler cases 0 and 4.
     */
    private boolean isDepartment, isFollow;
    private AvatarLoader avatarLoader;
    private FriendDao friendDao;
    boolean is_friend = false;
    private RelativeLayout re_msg_record,re_msg_file;
    private ToggleButton tb_info_no_disturb, tb_info_stick_chat;
    /**
     * Shared by both switch listeners; each click overwrites both fields before passing them to
     * changeToggleStatus.
     */
    private String userInfoToggleFlag,flagType;
    /**
     * Holds the partner's stick and no-disturb states; it is set by initRoomToggle or
     * changeToggleStatus and read by handler case 6.
     */
    private RoomToggle roomToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        friendDao = new FriendDao(this);
        avatarLoader = new AvatarLoader(this);
        btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);
        btn_follow = (Button) findViewById(R.id.btn_user_follow);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        iv_sex = (ImageView) findViewById(R.id.iv_sex);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_region = (TextView) findViewById(R.id.tv_region);
        tv_autograph = (TextView) findViewById(R.id.tv_autograph);
        iv_accounttext = (TextView) findViewById(R.id.accounttext);
        re_msg_record = (RelativeLayout) findViewById(R.id.re_msg_record);
        re_msg_file = (RelativeLayout) findViewById(R.id.re_msg_file);
        // The partner's username; it is also sent as the "roomname" of the switch requests and
        // passed to the record and file screens.
        final String username = getIntent().getStringExtra("username");
        final String myname = SystemInit.getCurrentUsername();
        roomName = getIntent().getStringExtra("roomName");

        tb_info_stick_chat = (ToggleButton) findViewById(R.id.tb_info_stick_chat);
        tb_info_no_disturb = (ToggleButton) findViewById(R.id.tb_info_no_disturb);

        // Both calls only start threads and return at once, so messages 0 and 6 can arrive in
        // either order.
        loadUserInfo(username);
        initRoomToggle(myname,username);
        tb_info_stick_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the ToggleButton has already changed its checked
                // state, so "1" means the user just switched it on.
                if (((ToggleButton) v).isChecked()) {
                    userInfoToggleFlag = "1";
                } else {
                    userInfoToggleFlag = "0";
                }
                // "room_top" tells the server this change is for the stick-to-top switch; the
                // no-disturb listener sends "no_notice" instead.
                flagType = "room_top";
                changeToggleStatus(myname,username,userInfoToggleFlag,flagType);
            }
        });
        tb_info_no_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ToggleButton) v).isChecked()) {
                    userInfoToggleFlag = "1";
                } else {
                    userInfoToggleFlag = "0";
                }
                flagType = "no_notice";
                changeToggleStatus(myname,username,userInfoToggleFlag,flagType);
            }
        });

//        关注
        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow(username);
            }
        });

        re_msg_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatInfoActivity.this, ChatRecordActivity.class);
                intent.putExtra("username", username);
                // chatType 1 makes the record screen search one-to-one messages by username
                // instead of a room id.
                intent.putExtra("chatType", 1);
                startActivity(intent);
            }
        });
        re_msg_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatInfoActivity.this, ChatFileActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("chatType", 1);
                startActivity(intent);
            }
        });
    }




    /**
     * Toggles following on a worker thread: it sends one request whose transcode depends on the
     * current isFollow value, then posts message 4 on success or -1 on failure.
     */
    public void follow(final String username) {
        new Thread() {
            public void run() {
                String myname = SystemInit.getCurrentUsername();
                JSONObject jsonObject = new JSONObject();
                // Each bean is fetched only if loadUserInfo has not set it yet, so clicking before
                // the profile loads still works.
                if (myInfo == null) {
                    myInfo = UserPage.getUserInfoByUsername(myname);
                }
                if (userInfo == null) {
                    userInfo = UserPage.getUserInfoByUsername(username);
                }
                // If either user cannot be fetched, no request is sent and a generic failure toast
                // is shown.
                if (myInfo == null || userInfo == null) {
                    Message msg = new Message();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "操作失败");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }

                jsonObject.put("username", userInfo.getUsername());
                jsonObject.put("myname", myInfo.getUsername());
                // 1701 is sent when already following and 1700 otherwise; the server's result
                // code, not this choice, decides the new isFollow value.
                if (isFollow) {
                    jsonObject.put("transcode", 1701);
                } else {
                    jsonObject.put("transcode", 1700);
                }
                JSONObject jsResponseTrans = RetrofitTools.dataTrans(jsonObject.toJSONString());
                // A result of 1 means now following and 2 means no longer following; both post
                // message 4 to redraw the button. Any other result shows the server's reason.
                if (jsResponseTrans.getInteger("result") == 1) {
                    isFollow = true;
                    //关注成功，处理界面
                    Message msg = new Message();
                    msg.what = 4;
                    msg.setData(new Bundle());
                    handler.sendMessage(msg);
                } else if (jsResponseTrans.getInteger("result") == 2) {
                    isFollow = false;
                    //取消关注成功，处理界面
                    Message msg = new Message();
                    msg.what = 4;
                    msg.setData(new Bundle());
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "操作失败，" + jsResponseTrans.getString("reason"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }
            }
        }.start();
    }

    /**
     * Message codes: -1 shows the Bundle's "reason" as a toast, 0 renders the profile, 1 marks a
     * friend, 2 shows or hides the temporary-message button, 4 redraws the follow button, and 6
     * applies roomToggle to the switches.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case -1:
                    String reason = b.getString("reason");
                    Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    tv_name.setText(nickname);
                    iv_accounttext.setText(account);
                    tv_region.setText(region);
                    // Following shows a grey "已关注" button; otherwise it shows a blue "+ 关注".
                    if (isFollow) {
                        btn_follow.setText("已关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#666666"));
                    } else {
                        btn_follow.setText("+ 关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
                    }
                    // The sex icon is made visible first, then hidden again below when sex is
                    // neither 1 nor 2. So a sex of 0 ends hidden even for a non-department user.
                    if (!isDepartment) {
                        iv_sex.setVisibility(View.VISIBLE);
                    }
                    if (sex == 1) {
                        iv_sex.setImageResource(R.drawable.man);
                    } else if (sex == 2) {
                        iv_sex.setImageResource(R.drawable.woman);
                    } else {
                        iv_sex.setVisibility(View.GONE);
                    }
                    tv_autograph.setText(autograph);
                    showUserAvatar(iv_avatar, avatar);
                    break;
                case 1:
                    is_friend = true;
                    btn_sendmsg.setText("发消息");
                    break;
                case 2:
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(roomName)) {
                        btn_sendTempMsg.setVisibility(View.VISIBLE);
                    } else {
                        btn_sendTempMsg.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    if (isFollow) {
                        btn_follow.setText("已关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#666666"));
                    } else {
                        btn_follow.setText("+ 关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
                    }
                    break;
                case 6:
                    // Both switches are set from the fetched state; setChecked does not fire the
                    // click listeners, so no request is sent back.
                    tb_info_stick_chat.setChecked(roomToggle.getStickStatus() == 1 ? true : false);
                    tb_info_no_disturb.setChecked(roomToggle.getDisturbedStatus() == 1 ? true : false);
                    RoomToggleCache.getInstance().update(getApplicationContext());
                    break;
            }
        }

    };

    /**
     * Fetches the partner's profile on a worker thread, turns it into display strings, and posts
     * message 0.
     */
    public void loadUserInfo(final String username) {
        Log.i("MyUserInfoActivity", "获取用户基本信息");
        final String myname = SystemInit.getCurrentUsername();
        new Thread() {
            public void run() {
                userInfo = UserPage.getUserInfoByUsernames(username, myname);
                // With no profile, no message is posted and the screen keeps its layout defaults.
                if (userInfo == null) {
                    return;
                }
                if (StringUtils.isNotEmpty(userInfo.getNickname())) {
                    nickname = userInfo.getNickname();
                } else {
                    nickname = "";
                }
                if (StringUtils.isEmpty(userInfo.getAccount())) {
                    account = "无";
                } else {
                    account = userInfo.getAccount();
                }
                // isDepartment is only ever set to true here, never back to false.
                if (userInfo.getIsDepartment() == 1) {
                    isDepartment = true;
                }

                // A null sex leaves the field at 0, which handler case 0 treats as unknown and
                // hides the icon.
                if (userInfo.getSex() != null) {
                    sex = userInfo.getSex();
                }
                // Region joins non-empty parts with spaces. Province "A", city "B" and an empty
                // area give "A B"; an empty province with city "B" gives " B".
                region = "";
                if (StringUtils.isNotEmpty(userInfo.getProvince())) {
                    region = userInfo.getProvince();
                }
                if (StringUtils.isNotEmpty(userInfo.getCity())) {
                    region += " " + userInfo.getCity();
                }
                if (StringUtils.isNotEmpty(userInfo.getArea())) {
                    region += " " + userInfo.getArea();
                }
                if (StringUtils.isNotEmpty(userInfo.getAutograph())) {
                    autograph = userInfo.getAutograph();
                } else {
                    autograph = "";
                }
                if (StringUtils.isNotEmpty(userInfo.getHttpico())) {
                    avatar = userInfo.getHttpico();
                } else {
                    avatar = "";
                }
                // A non-empty fid in the profile is read as "already following".
                if (StringUtils.isNotEmpty(userInfo.getFid())) {
                    isFollow = true;
                } else {
                    isFollow = false;
                }
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 显示用户头像
     *
     */
    private void showUserAvatar(ImageView iamgeView, String url_avatar) {
        // The tag is set even for an empty URL, so a late download for an earlier URL no longer
        // matches this view.
        iamgeView.setTag(url_avatar);
        if (url_avatar != null && !url_avatar.equals("")) {
            final String finalUrl = url_avatar;
            // 通过imageview的tag判断，主要用于图片错位时的处理
            final Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
                    new AvatarLoader.ImageDownloadedCallBack() {

                        @Override
                        public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                            // The bitmap is applied only if the view's tag is still the URL this
                            // request was made for.
                            if (imageView.getTag() == finalUrl) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
            // A bitmap returned directly by loadImage is shown at once; otherwise the view is left
            // for the callback.
            if (bitmap != null) {
                iamgeView.setImageBitmap(bitmap);

            }
        }

    }

    public void back(View view) {
        finish();
    }

    /**
     * Loads the partner's switch states on a worker thread and posts message 6; any exception is
     * shown as a toast with its message instead.
     */
    private void initRoomToggle(final String myname, final String username) {
        new Thread() {
            public void run() {
                try {
                    roomToggle = ChatRoomPage.getChatRoomStatus(username, myname);
                    Message msg = handler.obtainMessage();
                    msg.what = 6;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg2 = handler.obtainMessage();
                    Bundle data = new Bundle();
                    msg2.what = -1;
                    data.putString("reason", e.getMessage());
                    msg2.setData(data);
                    handler.sendMessage(msg2);
                    return;
                }
            }
        }.start();
    }

    /**
     * Sends one switch change (flag "1" or "0" for the switch named by flagType) with transcode
     * 1210. On success it refreshes the cache, merges the returned states into roomToggle, and
     * posts message 6.
     */
    private void changeToggleStatus(final String myname, final String username,
                                    final String flag, final String flagType) {
        new Thread() {
            public void run() {
                JSONObject jsRequest = new JSONObject();
                jsRequest.put("transcode", 1210);
                jsRequest.put("username", myname);
                jsRequest.put("roomname", username);
                jsRequest.put("flag", flag);
                jsRequest.put("flagType", flagType);
                JSONObject jsonResult = RetrofitTools.dataTrans(jsRequest.toJSONString());
                if (jsonResult.getInteger("result") == 1) {
                    RoomToggleCache.getInstance().update(getApplicationContext());
                    Message msg = handler.obtainMessage();
                    msg.what = 6;
                    // The response's "data" object holds both switch states, so both are copied,
                    // not just the one that changed.
                    RoomToggle roomToggleUser = JSON.toJavaObject(jsonResult.getJSONObject("data"), RoomToggle.class);
                    // If the initial fetch has not filled roomToggle yet, the parsed object is
                    // used directly; otherwise only the two states are copied into the existing
                    // one.
                    if (roomToggle == null) {
                        roomToggle = roomToggleUser;
                    } else {
                        roomToggle.setStickStatus(roomToggleUser.getStickStatus());
                        roomToggle.setDisturbedStatus(roomToggleUser.getDisturbedStatus());
                    }
                    handler.sendMessage(msg);
                } else {
                    // On failure the server's reason is appended to "服务器访问失败" and shown as a
                    // toast.
                    Message msg = handler.obtainMessage();
                    Bundle data = new Bundle();
                    msg.what = -1;
                    data.putString("reason", "服务器访问失败" + jsonResult.getString("reason"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }

            }
        }.start();

    }
}
