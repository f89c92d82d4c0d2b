/*
 * Loads a fan list from the server, lets the user tick some fans, and returns the picks to the
 * calling screen. onCreate picks the source: if the "isIA" extra is set it queries transcode 1751
 * for the "departmentId" extra, and otherwise for the current user. The worker thread converts
 * each fansList entry to a UserInfoBean, appends it to userInfoList and posts what = 0, and the
 * handler then builds the adapter on the main thread. Tapping the button returns the adapter's
 * chosen members under result code 101.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.ChooseFromFansAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择粉丝
 */

public class ChooseFromFansActivity extends Activity {

    /**
     * Only the worker thread fills this list, and the handler reads it after the what = 0 message,
     * so the list is complete before the adapter sees it.
     */
    private List<UserInfoBean> userInfoList = new ArrayList<>(); 
    private String myUsername;
    private ListView lv_fans_list;
    private TextView tv_title;
    private ChooseFromFansAdapter adapter;
    /**
     * This Handler is built without a Looper, so it binds to the thread that constructs the
     * activity, the main thread, where Toasts and ListView updates must run.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    // An empty fan list leaves adapter null, and then returnChooseFans does
                    // nothing.
                    if (!userInfoList.isEmpty()) {
                        adapter = new ChooseFromFansAdapter(ChooseFromFansActivity.this, userInfoList);
                        lv_fans_list.setAdapter(adapter);
                    }
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), "邀请成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case -1:
                    // Reads the message text from the Bundle key "reason" and shows it for longer
                    // than the success toast.
                    Toast.makeText(getApplicationContext(), data.getString("reason"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    private Button btn_add_member;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the admin-setting layout: the list and button ids come from it, and the title is
        // overwritten just below.
        setContentView(R.layout.activity_room_setting_admin);
        myUsername = SystemInit.getCurrentUsername();
        lv_fans_list = (ListView) findViewById(R.id.lv_admins_list);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("选择粉丝");

        if(getIntent().getBooleanExtra("isIA",false)){
            initIAData(getIntent().getStringExtra("departmentId"));
        }else{
            initData();
        }

        btn_add_member = (Button) findViewById(R.id.btn_setting_admin);
        btn_add_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnChooseFans();
            }
        });
    }

    private void initIAData(String departmentId) {
        new Thread(){
            @Override
            public void run() {

                JSONObject message = new JSONObject();
                message.put("transcode", 1751);
                message.put("username", departmentId);
                JSONObject result = RetrofitTools.dataTrans(message.toJSONString());
                // Only result == 1 goes on. Any other code, or a missing fansList, ends the thread
                // without posting, so the list stays blank.
                if (result.getInteger("result") == 1) {
                    if(result.getJSONArray("fansList") == null){
                        return;
                    }
                    JSONArray fansList = result.getJSONArray("fansList");
                    for (int i = 0; i < fansList.size(); i++) {
                        JSONObject jsonObject = fansList.getJSONObject(i);
                        UserInfoBean fansBean = JSON.toJavaObject(jsonObject, UserInfoBean.class);
                        userInfoList.add(fansBean);
                    }
                    if (userInfoList != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }


    //返回所选粉丝列表
    public void returnChooseFans() {
        // Does nothing and stays open until the fan list has loaded into an adapter.
        if (adapter == null) {
            return;
        }
        ArrayList<UserInfoBean> chooseFansName = adapter.getAddMemberList();
        // Puts the selection into the launching Intent and sends that same Intent back, so the
        // caller also gets its original extras. For two ticked fans the caller receives resultCode
        // 101 and a two-element ArrayList under "fansList".
        Intent intent = getIntent();
        intent.putExtra("fansList", chooseFansName);
        setResult(101, intent);
        finish();
    }

    public void initData() {
        new Thread() {
            @Override
            public void run() {

                JSONObject message = new JSONObject();
                message.put("transcode", 1751);
                message.put("username", myUsername);
                JSONObject result = RetrofitTools.dataTrans(message.toJSONString());
                if (result.getInteger("result") == 1) {
                    if(result.getJSONArray("fansList") == null){
                        return;
                    }
                    JSONArray fansList = result.getJSONArray("fansList");
                    for (int i = 0; i < fansList.size(); i++) {
                        JSONObject jsonObject = fansList.getJSONObject(i);
                        UserInfoBean fansBean = JSON.toJavaObject(jsonObject, UserInfoBean.class);
                        userInfoList.add(fansBean);
                    }
                    if (userInfoList != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    public void back(View v) {
        finish();
    }
}
