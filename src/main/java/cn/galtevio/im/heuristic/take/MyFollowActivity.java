/*
 * Shows the users the current user follows, with a nickname filter and an add button that opens
 * SearchActivity. loadFollows asks the server for transcode 1750 on a worker thread and turns the
 * "followList" array into beans. It stores them in userList and posts message 1. The main-thread
 * handler then shows them through a MyFollowListAdapter. Each edit in the search box rebuilds the
 * adapter from userList.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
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

import cn.galtevio.im.heuristic.adapter.MyFollowListAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyFollowActivity extends Activity {

    /**
     * Written by the loader thread just before it posts message 1. It stays null until a load
     * succeeds, and while it is null the filter does nothing.
     */
    List<UserInfoBean> userList;
    private ListView lv_myfollow_list;
    private ImageView iv_add;
    private ImageView tv_search_x;
    private EditText et_fans_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfollow);
        lv_myfollow_list = (ListView) findViewById(R.id.lv_myfollow_list);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(MyFollowActivity.this,SearchActivity.class));
            }
        });

        // Starts before the text watcher is attached. When the result arrives, the handler shows
        // every entry no matter what text is in the box.
        loadFollows();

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
                reloadFans(s.toString());
            }

            // Example: with nicknames "Lee" and "Leo" and the search text "Le", both are shown;
            // with "Leo", only the second.
            private void reloadFans(String searchStr) {

                List<UserInfoBean> tmplist = new ArrayList<>();
                if(userList != null ){
                    for (UserInfoBean userInfoBean : userList) {
                        // The match is a case-sensitive substring test. Entries with a null or
                        // empty nickname are left out while the search text is not empty.
                        if(StringUtils.isEmpty(searchStr) || (StringUtils.isNotEmpty(userInfoBean.getNickname()) && userInfoBean.getNickname().contains(searchStr))){
                            tmplist.add(userInfoBean);
                        }
                    }

                    // A new adapter is built for every edit.
                    lv_myfollow_list.setAdapter(new MyFollowListAdapter(MyFollowActivity.this, tmplist));
                }
            }
        });

        tv_search_x= (ImageView) findViewById(R.id.tv_search_x);
        tv_search_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string reaches afterTextChanged, which shows every followed user again.
                et_fans_search.setText("");
            }
        });
    }

    /**
     * Created on the main thread, so list updates happen there. Code 1 carries the parsed list,
     * and code -1 carries a text to show.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // This local shadows the field, which the worker has already set to the same
                    // list.
                    List<UserInfoBean> userList = (List<UserInfoBean>) msg.obj;
                    lv_myfollow_list.setAdapter(new MyFollowListAdapter(MyFollowActivity.this, userList));
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    public void loadFollows() {
        final JSONObject paramsJson=new JSONObject();
        new Thread() {
            @Override
            public void run() {
                String name = SystemInit.getCurrentUsername();
                paramsJson.put("transcode",1750);
                paramsJson.put("username", name);
                JSONObject jsonRet = RetrofitTools.dataTrans(paramsJson.toJSONString());
                Log.i("FragmentTopic", "getTopicsFromServer Result:" + jsonRet);
                // Only a result of 1 with a followList array goes on; any other reply posts
                // nothing, so the list stays as it was.
                if (jsonRet != null && jsonRet.getInteger("result")==1) {
                    Message msg = new Message();
                    if (jsonRet == null || jsonRet.getJSONArray("followList") == null) {
                        return;
                    }
                    List<UserInfoBean> userList = new ArrayList<UserInfoBean>();
                    JSONArray data = jsonRet.getJSONArray("followList");
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject json = data.getJSONObject(i);
                        UserInfoBean ui = JSON.toJavaObject(json, UserInfoBean.class);
                        userList.add(ui);
                    }
                    msg.obj = userList;
                    // Set on the worker before posting, so the filter and the handler use the same
                    // list.
                    MyFollowActivity.this.userList = userList;
                    msg.what = 1;
                    handler.sendMessage(msg);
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
