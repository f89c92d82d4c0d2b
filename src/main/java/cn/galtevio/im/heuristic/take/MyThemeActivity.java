/*
 * Shows one user's profile header and a paged list of that user's topics. The user comes from the
 * "username" extra, or is the current user when the extra is empty. getMyInfoFormServer fetches
 * the profile on a worker and posts message 2 to fill the header. getTopicsFromServer starts one
 * worker at a time from getThread, which requests a page of 20 with transcode 3005. The first page
 * posts 1 to create the adapter and scroll listener; later pages post 3 to be appended. pageindex
 * advances only on the main thread. isAll stops paging after an empty page, and scrolling back to
 * the top then reloads from page one.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.MyTopicAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyThemeActivity extends Activity{

    private ListView lv_my_topic_list;
    /**
     * For the first page the worker assigns this list; later pages are appended to it on the main
     * thread in case 3.
     */
    private List<UserTopicBean> userTopicList;
    /**
     * username is the profile shown; myUsername is the current user and is sent with each page
     * request.
     */
    private String username,myUsername;
    private MyTopicAdapter topicAdapter;

    private ImageView iv_my_avatar ; //头像
    private TextView tv_my_name, tv_my_region;
    private String nickName,region,avatar;
    private AvatarLoader avatarLoader;
    /**
     * Checked by getTopicsFromServer so that a second request does not start while one is running.
     */
    private Thread loadThread;


    private final int pagesize = 20;
    /**
     * Set by the worker when a page is empty or has no dataList. It blocks further requests until
     * the scroll-to-top reset clears it.
     */
    private boolean isAll = false;
    /**
     * Set when the bottom is reached after isAll; the next idle stop at the top then reloads from
     * the first page.
     */
    private boolean isMoveUp;
    /**
     * 当前页
     */
    private Integer pageindex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_theme);

        // With no extra, the screen shows the current user's own profile.
        username = getIntent().getStringExtra("username");
        myUsername = SystemInit.getCurrentUsername();
        if (StringUtils.isEmpty(username)) {
            username = myUsername;
        }
        avatarLoader = new AvatarLoader(this);

        lv_my_topic_list = (ListView) findViewById(R.id.lv_my_topic_list);

        tv_my_name = (TextView)findViewById(R.id.tv_my_name);
        tv_my_region = (TextView)findViewById(R.id.tv_my_region);
        iv_my_avatar = (ImageView)findViewById(R.id.iv_my_avatar);
        getMyInfoFormServer();
        // An unstarted thread reports isAlive as false, so the first request can go ahead.
        loadThread = new Thread();
        getTopicsFromServer();

        super.onCreate(savedInstanceState);
    }

    private void getMyInfoFormServer(){
        new Thread(){
            public void run(){
                Log.i("MyUserInfoActivity", "查询用户信息：" + username);
                // If the lookup gives null, no message is posted and the header stays blank.
                UserInfoBean tmp = UserPage.getUserInfoByUsername(username);
                if (tmp == null) {
                    return;
                }
                if(StringUtils.isNotEmpty(tmp.getNickname())){
                    nickName = tmp.getNickname();
                }else{
                    nickName = "";
                }
                if (StringUtils.isNotEmpty(tmp.getHttpico())) {
                    avatar = tmp.getHttpico();
                } else {
                    avatar = "";
                }
                // Joins province, city and area with spaces, skipping empty parts. Example: "P",
                // "C" and "" give "P C"; an empty province with city "C" gives " C".
                region = "";
                if (StringUtils.isNotEmpty(tmp.getProvince())) {
                    region = tmp.getProvince();
                }
                if (StringUtils.isNotEmpty(tmp.getCity())) {
                    region = region + " " + tmp.getCity();
                }
                if (StringUtils.isNotEmpty(tmp.getArea())) {
                    region = region + " " + tmp.getArea();
                }

                // The text fields are set before posting, and handler case 2 reads them on the
                // main thread.
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }.start();
    }

    private void getTopicsFromServer(){
        if (isAll) {
            return;
        }
        // Only one page request runs or waits to be applied at a time. A bottom scroll that
        // arrives during a load is dropped, not queued.
        if(loadThread != null && loadThread.isAlive() || handler.hasMessages(1) || handler.hasMessages(3)){
            return ;
        }
        Log.i("getTopicsFromServer","pageIndex： "+pageindex);
        loadThread = getThread();
        loadThread.start();
    }

    /**
     * 异步加载用户头像
     *
     * @param imageView
     * @param url_avatar
     */
    private void showUserAvatar(final ImageView imageView, final String url_avatar) {
        // The tag is set even for an empty URL, so a callback from an earlier download no longer
        // matches this view.
        imageView.setTag(url_avatar);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (url_avatar == null || url_avatar.equals("")) {
            return;
        }
        Bitmap bitmap = avatarLoader.loadImage(imageView, url_avatar,
                new AvatarLoader.ImageDownloadedCallBack() {
                    @Override
                    public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                        // Compares references, so a callback for a URL that has since been
                        // replaced on this view is ignored.
                        if (imageView.getTag() == url_avatar) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        // If loadImage already has the bitmap, it is shown now; otherwise the callback shows it
        // later.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // pageindex moves forward only once a page has been applied, so the next
                    // request asks for the following page.
                    pageindex++;
                    topicAdapter = new MyTopicAdapter(MyThemeActivity.this, userTopicList);
                    lv_my_topic_list.setAdapter(topicAdapter);
                    // The scroll listener is attached only once the first page has an adapter, so
                    // paging cannot start earlier.
                    lv_my_topic_list.setOnScrollListener(new ListScrollListener());
                    break;
                case 3:
                    pageindex++;
                    // Appends to the same list the adapter was built on, then hands that list back
                    // to the adapter.
                    userTopicList.addAll((List<UserTopicBean>) msg.obj);
                    topicAdapter.setUtList(userTopicList);
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    tv_my_name.setText(nickName);
                    tv_my_region.setText(region);
                    showUserAvatar(iv_my_avatar,avatar);
                    break;
            }
        }
    };
    private class ListScrollListener implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {// 手指停地在拖动界面
                // True when the last row is visible, meaning the list has been scrolled to the
                // bottom.
                if (lv_my_topic_list.getLastVisiblePosition() ==
                        (lv_my_topic_list.getCount() - 1)) {//到底最后一个

                    // 加载更多
                    getTopicsFromServer();
                    // isAll may come from an earlier empty page, since the request just started
                    // may still be running.
                    if (isAll) {
                        isMoveUp = true;
                    }
                }
                if (lv_my_topic_list.getFirstVisiblePosition() == 0
                        && isMoveUp)
                {
                    // Clears the end flag and the page count, so page 1 is requested again and
                    // case 1 replaces both the list and the adapter.
                    isAll = false;
                    pageindex = 0;
                    getTopicsFromServer();
                    isMoveUp = false;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    private Thread getThread(){
        return new Thread(){
            public void run(){
                JSONObject paramMap = new JSONObject();
                paramMap.put("transcode", 3005);
                paramMap.put("userName", username);
                paramMap.put("myUsername", myUsername);
                // Page numbers sent to the server start at 1, while pageindex starts at 0.
                paramMap.put("pageNo", pageindex + 1);
                paramMap.put("pageSize", pagesize);
                JSONObject jsonRet = RetrofitTools.dataTrans(paramMap.toJSONString());
                Log.e("FragmentTopic", "getTopicsFromServer Result:" + jsonRet);
                try {
                    // A null reply throws here, and like any parse error it is turned into a -1
                    // toast by the catch below.
                    if (jsonRet.getInteger("result")==1) {

                        Message msg = new Message();
                        if (jsonRet == null || jsonRet.getJSONArray("dataList") == null) {
                            isAll = true;
                            return;
                        }
                        UserTopicBean ut = null;
                        List<UserTopicBean> utList = new ArrayList<UserTopicBean>();
                        JSONArray data = jsonRet.getJSONArray("dataList");
                        for (int i = 0; i < data.size(); i++) {
                            JSONObject json = data.getJSONObject(i);

                            // shareTime arrives as an object with a millisecond "time" field. It
                            // is removed before conversion to the bean and set back afterwards as
                            // a Date.
                            JSONObject shareTimeJSON = json.getJSONObject("shareTime");
                            Long timeLong = shareTimeJSON.getLong("time");
                            json.remove("shareTime");

                            ut = JSON.toJavaObject(json, UserTopicBean.class);

                            ut.setShareTime(new Date(timeLong));



                            utList.add(ut);
                        }

                        // An empty page marks the end of the topics.
                        if (utList.isEmpty()) {
                            isAll = true;
                            return;
                        }
                        // Page 0 replaces the list and needs case 1 to create the adapter. Later
                        // pages go to case 3, which appends them to the shared list and hands it
                        // to the existing adapter.
                        if (pageindex == 0 && !utList.isEmpty()) {
                            userTopicList = utList;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        } else if(!utList.isEmpty()){
                            msg.obj = utList;
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    // The exception's message is added to the toast text.
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = "主题获取失败," + e.getMessage();
                    handler.sendMessage(msg);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Takes a View so it fits the click-handler signature; it just closes the screen.
     */
    public void back(View view) {
        finish();
    }
}
