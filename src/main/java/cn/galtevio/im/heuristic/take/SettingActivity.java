/*
 * Shows and saves the current user's chat settings: three toggles for whether adding a friend,
 * team chat and temporary chat need approval, plus rows for version info, password change and
 * logout. initView wires the listeners and starts a background load through UserPage. The loaded
 * flags are kept in int fields and applied to the toggles by the handler on the main thread. Every
 * toggle click runs saveSetting, which sends all three toggle states at once to the data URL and
 * copies the flags the server returns into the cached userInfo. The background threads report only
 * through handler codes -1 (toast a reason) and 1 (apply loaded settings).
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.service.LoginService;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

public class SettingActivity extends Activity {

    /**
     * Holds the most recently created instance. It is set in onCreate and cleared in onDestroy.
     */
    public static SettingActivity instance;
    private ToggleButton tb_setting_add_friend, tb_setting_temp_chat,
            tb_setting_team_chat;
    private RelativeLayout re_setting_add_friend, re_setting_temp_chat,
            re_setting_team_chat, re_version, re_setting_passwd;
    private Button btn_logout;

    /**
     * Filled by the load thread in initView and read by saveSetting's thread and by the handler;
     * it stays null if loading fails.
     */
    private UserInfoBean userInfo;
    /**
     * Approval flags copied from userInfo, with null stored as 0; only the value 1 checks a
     * toggle.
     */
    private int isneedagreeFriend, isneedagreeTeamchat, isneedagreeTempchat;
    // 更新密码
    private static final int UPDATE_PASSWD = 1; 
    /**
     * Request codes passed to startActivityForResult for the password screen and the login screen.
     */
    private static final int LOGOFF_ACCOUNT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        re_setting_add_friend = (RelativeLayout) this
                .findViewById(R.id.re_setting_add_friend);
        re_setting_team_chat = (RelativeLayout) this
                .findViewById(R.id.re_setting_team_chat);
        re_setting_temp_chat = (RelativeLayout) this
                .findViewById(R.id.re_setting_temp_chat);
        re_version = (RelativeLayout) this.findViewById(R.id.re_version);
        tb_setting_add_friend = (ToggleButton) this
                .findViewById(R.id.tb_setting_add_friend);
        tb_setting_team_chat = (ToggleButton) this
                .findViewById(R.id.tb_setting_team_chat);
        tb_setting_temp_chat = (ToggleButton) this
                .findViewById(R.id.tb_setting_temp_chat);
        btn_logout = (Button) this.findViewById(R.id.btn_logout);
        re_setting_passwd = (RelativeLayout) this.findViewById(R.id.re_setting_passwd);
        
        
        re_version.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(SettingActivity.this,
                        VersionActivity.class);
                startActivity(intent);
            }
        });

        // One listener serves all three toggles, so any change resends the full set of three
        // flags, not just the one that was toggled.
        View.OnClickListener switchListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                saveSetting();
            }
        };
        tb_setting_add_friend.setOnClickListener(switchListener);
        tb_setting_team_chat.setOnClickListener(switchListener);
        tb_setting_temp_chat.setOnClickListener(switchListener);

        btn_logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout runs only after the user confirms; the negative button just closes the
                // dialog.
                AlertDialog dialog = new AlertDialog.Builder(
                        SettingActivity.this).setTitle("退出账户").setMessage("确认退出吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Name and password are read before logout so LoginService
                                // receives the current account's credentials.
                                String userName = SystemInit.getCurrentUsername();
                                String password = SystemInit.getCurrentPassword();
                                //删除单点登录标识
                                SystemInit.getService().deleteSharename("userName");
                                new LoginService(SettingActivity.this).logout(userName,password);
                                SystemInit.getService().writeShare("is_auto_login", false);
                                Intent intent = new Intent(SettingActivity.this,
                                        LoginActivity.class);
                                // CLEAR_TASK with NEW_TASK removes every activity of the current
                                // task, including this one, leaving LoginActivity alone.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // 结束到loginActivity
                                startActivityForResult(intent, LOGOFF_ACCOUNT);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.show();
            }
        });

        // Loading starts after all listeners are set; until it finishes, the toggles show whatever
        // state the layout gives them.
        Log.i("SettingActivity", "获取用户聊天设置");

        new Thread() {
            @Override
            public void run() {
                String userName = SystemInit.getCurrentUsername();
                Log.i("MyUserInfoActivity", "查询用户信息：" + userName);
                // This call runs on the worker thread; the fields it fills are read by the handler
                // only after the message with code 1 is posted.
                userInfo = UserPage.getUserInfoByUsername(userName);

                // A null result posts code -1 with a reason in the message's Bundle, which is
                // where the handler's -1 case looks for it.
                if (userInfo == null) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("reason", "用户设置获取失败");
                    msg.setData(data);
                    msg.what = -1;
                    handler.sendMessage(msg);
                    return;
                }

                // Each Integer flag may be null; null is stored as 0, which leaves the matching
                // toggle unchecked.
                if (userInfo.getIsneedagreeFriend() != null) {
                    isneedagreeFriend = userInfo.getIsneedagreeFriend();
                } else {
                    isneedagreeFriend = 0;
                }

                if (userInfo.getIsneedagreeTeamchat() != null) {
                    isneedagreeTeamchat = userInfo.getIsneedagreeTeamchat();
                } else {
                    isneedagreeTeamchat = 0;
                }

                if (userInfo.getIsneedagreeTempchat() != null) {
                    isneedagreeTempchat = userInfo.getIsneedagreeTempchat();
                } else {
                    isneedagreeTempchat = 0;

                }

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);

            }

        }.start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 回调方法
        if (resultCode == -1) {
            // super is called only when resultCode is -1, which is Activity.RESULT_OK; any other
            // result is dropped here.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveSetting() {

        Log.i("SettingActivity", "保存用户聊天设置");

        new Thread() {
            @Override
            public void run() {

                String userName = SystemInit.getCurrentUsername();
                JSONObject paramsJson = new JSONObject();
                // Transcode 2007 carries the three flags as 1 for checked and 0 for unchecked,
                // plus the user name.
                paramsJson.put("transcode", 2007);
                if (tb_setting_add_friend.isChecked()) {
                    paramsJson.put("isneedagreeFriend", 1);
                } else {
                    paramsJson.put("isneedagreeFriend", 0);
                }

                if (tb_setting_team_chat.isChecked()) {
                    paramsJson.put("isneedagreeTeamchat", 1);
                } else {
                    paramsJson.put("isneedagreeTeamchat", 0);
                }

                if (tb_setting_temp_chat.isChecked()) {
                    paramsJson.put("isneedagreeTempchat", 1);
                } else {
                    paramsJson.put("isneedagreeTempchat", 0);
                }
                paramsJson.put("userName", userName);

                String jsonString = paramsJson.toJSONString();

                // The digest is computed from the exact JSON string sent as paramvalues, so both
                // must come from the same serialization.
                String digest = ParamTools.getdigest(jsonString);

                RequestParams params = new RequestParams();
                params.put("paramvalues", jsonString);
                params.put("digest", digest);

                JSONObject datajson = HttpUtils.synchttp(ConfigParam.DATA_URL,
                        params);

                Log.i("SettingActivity", "updateChatSettingInServer Result:"
                        + datajson);

                // A result other than 1 posts the server's reason under code -1, and the toggles
                // keep the state the user set.
                if (datajson.getInteger("result") != 1) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("reason", datajson.getString("reason"));
                    msg.setData(data);
                    msg.what = -1;
                    handler.sendMessage(msg);
                    return;
                } else {
                    JSONObject json = datajson.getJSONObject("data");
                    UserInfoBean user = new UserInfoBean();
                    user = JSON.toJavaObject(json, UserInfoBean.class);

                    // Only the three flags are copied from the returned data into the cached
                    // userInfo; if the first load failed and userInfo is null, the returned data
                    // is discarded. No message is posted on success, so the user sees no
                    // confirmation.
                    if (userInfo != null) {
                        userInfo.setIsneedagreeFriend(user
                                .getIsneedagreeFriend());
                        userInfo.setIsneedagreeTeamchat(user
                                .getIsneedagreeTeamchat());
                        userInfo.setIsneedagreeTempchat(user
                                .getIsneedagreeTempchat());
                    }

                    return;
                }

            }
        }.start();

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -1:
                // 失败
                Bundle data = msg.getData();
                String reason = data.getString("reason");
                // The toast shows the reason from the Bundle, whether it came from the load
                // failure or from the server's reply.
                Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG)
                .show();
               
                break;

            case 1:

                // Runs on the main thread after the load thread posts 1, so the int flags are
                // already set.
                tb_setting_add_friend.setChecked(isneedagreeFriend == 1);

                tb_setting_team_chat.setChecked(isneedagreeTeamchat == 1);

                tb_setting_temp_chat.setChecked(isneedagreeTempchat == 1);
                
                // The password row opens UpdatePasswdActivity only when neither getIsDepartment
                // nor getIsIA is 1; otherwise the row is hidden.
                if ((userInfo.getIsDepartment() != 1) && (userInfo.getIsIA() != 1)) {
                    re_setting_passwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent updatePasswd = new Intent(SettingActivity.this,
                                    UpdatePasswdActivity.class);
                            startActivityForResult(updatePasswd, UPDATE_PASSWD);
                            
                        }

                    });
                } else {
                	re_setting_passwd.setVisibility(View.GONE);
                }
                
                break;
            case 2:
                // Code 2 hides all three approval rows.
                re_setting_add_friend.setVisibility(View.GONE);

                re_setting_team_chat.setVisibility(View.GONE);

                re_setting_temp_chat.setVisibility(View.GONE);

                break;
            }
        }
    };

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points to this instance, so a newer
        // SettingActivity that already replaced it keeps its entry.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void back(View v) {
        finish();
    }
}
