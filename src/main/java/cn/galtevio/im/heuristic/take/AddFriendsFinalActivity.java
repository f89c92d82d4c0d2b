/*
 * Sends a friend request, or adds a friend directly, to the username given in the launching
 * intent. Tapping send starts a worker thread that looks the user up and refuses unknown users and
 * department accounts. If the target needs no approval, it calls transcode 4102 to add the friend
 * and sends a chat notice. Otherwise it calls transcode 4001 with the typed reason. The worker
 * reports through the handler's what codes, and the handler shows the toast and closes the screen
 * on success.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

public class AddFriendsFinalActivity extends Activity {

    /**
     * Runs on the main thread: -1 means failure, 1 means the request was sent and 2 means the
     * friend was added, and both successes close the screen.
     */
    Handler handler = new Handler() {

        //接收子线程
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // Default text for failures that carry no obj, which covers an unknown user, a
                    // server result other than 1 and any exception.
                    String error = "发送好友请求失败,请重新发送";
                    if (msg.obj != null) {
                        error = msg.obj.toString();
                    }
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    break;

                case 1:
                    Toast.makeText(AddFriendsFinalActivity.this, "发送好友请求成功,等待对方验证", Toast.LENGTH_SHORT).show();

                    //关闭当前的窗口
                    finish();
                    break;

                case 2:
                    Toast.makeText(AddFriendsFinalActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();

                    //关闭当前的窗口
                    finish();
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends_final);
        TextView tv_send = (TextView) findViewById(R.id.tv_send);
        final EditText et_reason = (EditText) findViewById(R.id.et_reason);

        // getStringExtra returns null when the extra is absent, and that null is then passed to
        // the lookup and the server.
        final String username = getIntent().getStringExtra("username");

        Log.i("test", "3");
        tv_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //发送好友请求
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Network work runs off the main thread. If an exception is thrown, a
                        // failure message is posted, so the failure toast appears.
                        Message msg = handler.obtainMessage();
                        try {
                            // 判断此处使用的用户是否存在
                            UserInfoBean userInfo = UserPage.getUserInfoByUsername(username);
                            // A null lookup means no such user, and it posts -1 without text so
                            // the default toast appears.
                            if (userInfo == null) {
                                //说明用户不存在
                                msg.what = -1;
                                handler.sendMessage(msg);
                                return;
                            }
                            // A value of 1 marks a department account, which gets its own error
                            // text.
                            if (1 == userInfo.getIsDepartment()) {
                                msg.what = -1;
                                msg.obj = "此用户是机构，无法加为好友";
                                handler.sendMessage(msg);
                                return;
                            }
                            // 0 means the target accepts without approval, and any other value
                            // takes the request path below.
                            if (userInfo.getIsneedagreeFriend() == 0) {
                                JSONObject message = new JSONObject();
                                message.put("transcode", 4102);
                                message.put("username", SystemInit.getCurrentUsername());
                                message.put("friendname", username);
                                JSONObject ret = RetrofitTools.dataTrans(message.toJSONString());
                                // Success means the string "1", so a missing result is treated as
                                // failure; a null ret throws and ends in the catch.
                                boolean success = "1".equals(ret.getString("result"));
                                if (success) {
                                    msg.what = 2;
                                    // The local friend list is reloaded before the notice is sent
                                    // to the new friend.
                                    SystemInit.initMyFriend();
                                    // The chat notice is sent only when the server accepted it.
                                    ChatFactory.getChat(username).sendMessage("#BECOMEFRIEND#");
                                } else {
                                    msg.what = -1;
                                }
                                handler.sendMessage(msg);

                            } else {

                                //此行代码需要调用服务器接口,发送好友请求
                                Log.i("friend request", username);
                                // The reason is read when the worker runs, and empty text is sent
                                // as is.
                                String reason = et_reason.getText().toString();
                                JSONObject message = new JSONObject();
                                message.put("transcode", 4001);
                                message.put("fromId", SystemInit.getCurrentUsername());
                                message.put("toId", username);
                                message.put("message", reason);
                                JSONObject ret = RetrofitTools.dataTrans(message.toJSONString());
                                boolean success = "1".equals(ret.getString("result"));
                                if (success) {
                                    // The chat notice goes out only when the request succeeds.
                                    ChatFactory.getChat(username).sendMessage("#REQUESTFRIEND#" + reason);
                                    msg.what = 1;
                                } else {
                                    msg.what = -1;
                                }
                                handler.sendMessage(msg);

                            }

                        } catch (Exception e) {
                            Log.e("OPENFIRE ERROR", String.valueOf(e.getMessage()));
                            e.printStackTrace();
                            // Posts a new -1 message with no obj, so the default failure text is
                            // shown.
                            handler.sendEmptyMessage(-1);
                        }

                    }
                }).start();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_friends_final, menu);
        return true;
    }

    /**
     * Closes the screen without sending anything.
     */
    public void back(View v) {
        finish();
    }

}
