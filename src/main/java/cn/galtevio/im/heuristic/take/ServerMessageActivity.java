/*
 * Fetches the current user's server notifications on a background thread and shows them in a list.
 * loadMessages posts a request with transcode 5000 and the user name through RetrofitTools. It
 * converts each entry of messageList to a ServerToClientBean and hands the list to the handler on
 * the main thread, which attaches a ServerMessageAdapter.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import cn.galtevio.im.heuristic.adapter.ServerMessageAdapter;
import cn.galtevio.im.heuristic.bean.ServerToClientBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息列表
 */
public class ServerMessageActivity extends Activity {

    private ListView lv_message_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_message);
        lv_message_list = (ListView) findViewById(R.id.lv_message_list);
        loadMessages();
    }

    /**
     * 加载消息通知
     */
    public void loadMessages() {
        // The request object is created here but filled inside the worker thread, which is the
        // only code that touches it.
        final JSONObject paramsJson = new JSONObject();

        new Thread() {
            @Override
            public void run() {
                String username = SystemInit.getCurrentUsername();
                paramsJson.put("transcode", 5000);
                paramsJson.put("toName", username);
                JSONObject json = RetrofitTools.dataTrans(paramsJson
                        .toJSONString());

                // 处理数据
                if (json.getInteger("result") == 1) {
                    Message msg = new Message();
                    // A missing messageList ends the thread without posting anything, as does a
                    // result other than 1, so the list simply stays empty with no error shown.
                    if (json.getJSONArray("messageList") == null) {
                        return;
                    }
                    List<ServerToClientBean> listAll = new ArrayList<ServerToClientBean>();
                    JSONArray array = json.getJSONArray("messageList");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        // createTime arrives as a nested object whose time field holds epoch
                        // milliseconds. It is removed before JSON.toJavaObject so the bean mapping
                        // does not have to convert that object, and is then set on the bean as a
                        // Date.
                        Long time = jsonObj.getJSONObject("createTime").getLong(
                                "time");
                        jsonObj.remove("createTime");
                        ServerToClientBean obj = JSON.toJavaObject(jsonObj,
                                ServerToClientBean.class);
                        obj.setCreateTime(new Date(time));
                        listAll.add(obj);
                    }
                    msg.obj = listAll;

                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void back(View v) {
        finish();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                @SuppressWarnings("unchecked")
                List<ServerToClientBean> list = (List<ServerToClientBean>) msg.obj;
                // An empty list sets no adapter, so the view shows nothing.
                if (list != null && !list.isEmpty()) {
                	//消息通知适配器
                    lv_message_list.setAdapter(new ServerMessageAdapter(
                            ServerMessageActivity.this, list));
                }
                break;

            default:
                break;
            }
        };
    };

}
