/*
 * Shows the current user's fans in a list that can be filtered by nickname. loadFans asks the
 * server for transcode 1751 on a worker thread, turns the "fansList" array into beans, looks up
 * the current user's own info, and posts message 1. The main-thread handler then stores the list
 * and builds a MyFansListAdapter in follow mode. Each edit in the search box builds a new adapter
 * from the stored list. updateMyAdviser sends the adapter's selected advisers with transcode 1800;
 * on success the handler sends one chat message per username and reloads.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.MyFansListAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyFansActivity extends Activity {

    /**
     * Set by the loader thread from UserPage. Both the handler and the search filter need it
     * non-null to build an adapter, so typing has no effect until a load has succeeded.
     */
    private UserInfoBean userInfo;
    /**
     * Holds the full, unfiltered fan list that the search filter reads from; handler case 1
     * replaces it.
     */
    private List<UserInfoBean> fansList = new ArrayList<>();
    private MyFansListAdapter myFansListAdapter;
    /**
     * Passed to every adapter built here; onCreate sets it to true before the first load.
     */
    private boolean isFollowPattern = false;
    private ListView lv_myfans_list;
    private ImageView tv_search_x;
    private EditText et_fans_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfans);
        lv_myfans_list = (ListView) findViewById(R.id.lv_myfans_list);

        et_fans_search = (EditText)findViewById(R.id.et_fans_search);
        et_fans_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the clear done by the x button.
                reloadFans(s.toString());
            }

            // Builds a new adapter for each edit rather than updating the old one, and does
            // nothing while fansList or userInfo is null. Example: with nicknames "Anna", "anna"
            // and "Bob" and the search text "An", only "Anna" is shown.
            private void reloadFans(String searchStr) {

                List<UserInfoBean> tmplist = new ArrayList<>();
                if(fansList != null && userInfo != null){
                    for (UserInfoBean userInfoBean : fansList) {
                        // The match is a case-sensitive substring test. Fans with a null or empty
                        // nickname appear only while the search text is empty.
                        if(StringUtils.isEmpty(searchStr) || (StringUtils.isNotEmpty(userInfoBean.getNickname()) && userInfoBean.getNickname().contains(searchStr))){
                            tmplist.add(userInfoBean);
                        }
                    }
                    // The department id is turned into text by string concatenation before it
                    // reaches the adapter.
                    myFansListAdapter = new MyFansListAdapter(MyFansActivity.this,
                            tmplist,
                            userInfo.getDepartmentId() + "",
                            isFollowPattern);

                    // Uses concatenation too, so it matches only when the value prints as exactly
                    // "1".
                    if ("1".equals(userInfo.getIsDepartment() + "")) {
                        // department accounts get no extra handling here
                    }
                    lv_myfans_list.setAdapter(myFansListAdapter);
                }

            }
        });

        tv_search_x= (ImageView) findViewById(R.id.tv_search_x);
        tv_search_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string reaches afterTextChanged, which makes the filter show every fan
                // again.
                et_fans_search.setText("");
            }
        });

        // Set before refresh so that the adapters the handler builds get true.
        isFollowPattern=true;
        refresh();
    }

    protected void refresh() {
        loadFans();
    }

    /**
     * Created on the main thread, so handleMessage runs there. Codes: 1 means fans loaded, -1
     * means show an error text, 2 means the adviser update was accepted, and 3 means it failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Replaces the list the filter reads. The new adapter shows every fan, even if
                    // search text is still in the box.
                    fansList = (List<UserInfoBean>) msg.obj;
                    if (userInfo != null) {
                        myFansListAdapter = new MyFansListAdapter(MyFansActivity.this,
                                fansList,
                                userInfo.getDepartmentId() + "",
                                isFollowPattern);
                        if ("1".equals(userInfo.getIsDepartment() + "")) {
                            // department accounts get no extra handling here
                        }
                        lv_myfans_list.setAdapter(myFansListAdapter);
                    } else {
                        Toast.makeText(getApplicationContext(), "用户信息错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(MyFansActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    // obj is the list captured by updateMyAdviser; its entries are used as chat
                    // usernames.
                    List<String> usernames = (List<String>) msg.obj;
                    for (String username : usernames) {
                        try {
                            // Each username gets a chat message made of a fixed tag followed by
                            // the username. The first failure shows a toast and returns, so the
                            // remaining names and the refresh are skipped.
                            ChatFactory.getChat(username).sendMessage("#REQUESTADDINVESTMENTADVISER#" + username);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "客户经理邀请发送失败，网络不可用", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Reloads so the list shows the server's new state.
                    refresh();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    // Reloads after a failure as well.
                    refresh();
                    break;
            }
        }
    };

    protected void updateMyAdviser() {
        // Read on the main thread before the worker starts. It needs myFansListAdapter, which
        // exists only after a load has reached the handler.
        final List addAdviserList = myFansListAdapter.getAddAdviserInfo();
        new Thread() {
            @Override
            public void run() {
                String name = SystemInit.getCurrentUsername();
                JSONObject objParams=new JSONObject();
                objParams.put("transcode",1800);
                objParams.put("username",name);
                objParams.put("addAdviserList",addAdviserList);
                JSONObject result = RetrofitTools.dataTrans(objParams.toString());
                // A missing or null "result" compares unequal instead of throwing, and takes the
                // failure branch.
                if (result != null && Integer.valueOf(1).equals(result.getInteger("result"))) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    // The bundle carries the current username; the handler reads only msg.obj.
                    b.putString("username", name);
                    msg.obj = addAdviserList;
                    msg.setData(b);
                    msg.what = 2;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    // When the reply is null, the text ends right after the prefix.
                    msg.obj = "服务器访问失败，" + (result != null ? result.getString("reason") : "");
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void loadFans() {
        // Filled in on the worker thread.
        final JSONObject paramsJson=new JSONObject();
        // A fresh list is assigned before the worker parses the fans into its own list. Case 1
        // shows that list after the worker finishes.
        fansList = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                String name = SystemInit.getCurrentUsername();
                paramsJson.put("transcode", 1751);
                paramsJson.put("username", name);
                JSONObject jsonRet = RetrofitTools.dataTrans(paramsJson.toJSONString());
                Log.i("FragmentTopic", "getTopicsFromServer Result:" + jsonRet);
                if (jsonRet != null) {
                    // Only a result of 1 with a fansList array goes on; any other reply ends the
                    // thread without posting, so the screen stays as it was.
                    if (jsonRet.getInteger("result") == 1) {
                        if (jsonRet == null || jsonRet.getJSONArray("fansList") == null) {
                            return;
                        }
                        UserInfoBean ui = null;
                        List<UserInfoBean> loaded = new ArrayList<>();
                        JSONArray data = jsonRet.getJSONArray("fansList");
                        for (int i = 0; i < data.size(); i++) {
                            JSONObject json = data.getJSONObject(i);

                            ui = JSON.toJavaObject(json, UserInfoBean.class);
                            loaded.add(ui);
                        }
                        // Looked up on the worker after parsing. If the lookup gives null, no
                        // message is posted and the screen keeps the empty list.
                        userInfo = UserPage.getUserInfoByUsername(SystemInit.getCurrentUsername());
                        if (userInfo != null) {
                            Message msg = new Message();
                            msg.obj = loaded;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Takes a View so it fits the click-handler signature; it just closes the screen.
     */
    public void back(View view) {
        finish();
    }
}
