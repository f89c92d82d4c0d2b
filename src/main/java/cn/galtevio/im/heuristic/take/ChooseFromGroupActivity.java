/*
 * Lets the user pick friend groups and returns each distinct member of the chosen groups as users
 * to invite. initData fetches the groups with transcode 7010 on a worker thread and posts them as
 * what = 1, which installs the adapter. Tapping finish runs returnChooseGroup, which collects
 * member names from the chosen groups, looks up their user records through UserPage and posts them
 * as what = 0. The handler then returns them with result code 102 and closes the screen.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.ChooseFriendGroupAdapter;
import cn.galtevio.im.heuristic.bean.FriendGroup;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 选择群组
 */

public class ChooseFromGroupActivity extends Activity {

    private ListView lv_group_list;
    private String myUsername;
    private TextView tv_finish;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    List<UserInfoBean> users = (List<UserInfoBean>) msg.obj;
                    //返回邀请的用户
                    Intent intent = new Intent();
                    // putExtra needs a Serializable list, so the users are copied into an
                    // ArrayList before they are sent under "userList".
                    ArrayList<UserInfoBean> list = new ArrayList<>(users);
                    intent.putExtra("userList", list);
                    setResult(102, intent);
                    finish();
                    break;
                case 1:
                    List<FriendGroup> groups = (List<FriendGroup>) msg.obj;
                    if(groups == null){
                        return;
                    }
                    // The adapter is created here on the main thread, and returnChooseGroup reads
                    // it, so the finish tap depends on the group list having loaded.
                    adapter = new ChooseFriendGroupAdapter(ChooseFromGroupActivity.this, groups);
                    lv_group_list.setAdapter(adapter);
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), data.getString("reason"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    private ChooseFriendGroupAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_from_group);
        myUsername = SystemInit.getCurrentUsername();
        lv_group_list = (ListView) findViewById(R.id.lv_group_list);
        initData();

        tv_finish = (TextView) findViewById(R.id.tv_finish);
        tv_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnChooseGroup();
            }
        });
    }

    public void returnChooseGroup() {
        new Thread() {
            @Override
            public void run() {
                try {

                    List<FriendGroup> chooseGroups = adapter.getChooseGroups();
                    // The set removes members shared by several groups: groups with members "a;b"
                    // and "b;c" give a, b and c once each, in no fixed order.
                    Set<String> userSet = new HashSet<>();
                    for(FriendGroup friendGroup : chooseGroups){
                        // The commons-lang split returns null for null input and skips empty
                        // tokens, so "a;;b" gives a and b, and a group with no members string is
                        // skipped.
                        String[] users = StringUtils .split(friendGroup.getMembers(), ";");
                        if (users == null) {
                            continue;
                        }
                        for(String user : users){
                            userSet.add(user);
                        }
                    }
                    ArrayList<String> list = new ArrayList<>(userSet);
                    // The user lookup is a blocking call, which is why it runs here on the worker
                    // thread before the result is posted.
                    List<UserInfoBean> invitationUser = UserPage.getUserInfoByUsernameList(list);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = invitationUser;
                    handler.sendMessage(msg);


                } catch (Exception e) {
                    // Any failure is only printed and nothing is posted, so the screen stays open
                    // with no result.
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public void initData() {
        new Thread() {
            @Override
            public void run() {
                JSONObject request = new JSONObject();
                request.put("transcode", 7010);
                request.put("username", myUsername);
                JSONObject result = RetrofitTools.dataTrans(request.toJSONString());

                Message msg = new Message();
                if (StringUtils.isEmpty(result.toJSONString())) {
                    return;
                }
                // Compares result as a string, so both a numeric 1 and the text "1" match.
                if ("1".equals(result.getString("result"))) {
                    JSONArray groupsArr = result.getJSONArray("friendGroups");
                    List<FriendGroup> groups = new ArrayList<>();
                    // A missing friendGroups array gives an empty list, which still installs an
                    // empty adapter.
                    for (int i = 0; groupsArr != null && i < groupsArr.size(); i++) {
                        FriendGroup convert = JSON.toJavaObject(groupsArr.getJSONObject(i), FriendGroup.class);
                        groups.add(convert);
                    }
                    msg.what = 1;
                    msg.obj = groups;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void back(View v) {
        finish();
    }
}
