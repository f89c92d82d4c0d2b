/*
 * Shows a profile page for the account named by the launching intent's "username" extra, and lets
 * the current user follow that account, chat with it and set which kinds of its content they
 * receive. Each server request runs on its own background thread, which stores its parsed reply in
 * activity fields and then posts a numbered message to the handler. The handler applies those
 * fields to the views on the main thread. onCreate wires the views and click listeners once, and
 * onResume calls loadData each time, so the page refreshes whenever the user returns to it. The
 * follow button and the receive-setting toggles send further requests the same way, and their
 * results come back through the same handler codes.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.adapter.InvestmentAdviserAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.app.widget.ExpandGridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DepartmentInfoActivity extends Activity {

    private ExpandGridView gv_ias;
    private String username;
    /**
     * Written by the worker thread in getMyIAsFromServer and read by handler case 3; each load
     * replaces the whole list rather than adding to it.
     */
    private List<UserInfoBean> iaList;
    private Button btn_follow;
    private ImageView iv_userImg;
    /**
     * Whether the viewed account is followed; set from the profile's fid, then flipped by follow()
     * replies, and read by handler cases 1 and 4 to style the button.
     */
    private boolean isFollow;
    /**
     * The current user's own info, fetched lazily by follow() on first use and then kept for later
     * clicks.
     */
    private UserInfoBean myInfo;
    private ImageLoader imageLoader;
    /**
     * Horizontal strip inside the theme row that holds up to five thumbnail views built by
     * getImageView.
     */
    private LinearLayout ll_my_theme_list;
    private RelativeLayout rl_customer_service;
    private RelativeLayout rl_recommend_department;

    /**
     * Tags the view with the URL before loading so that the callback can tell whether the view
     * still wants this image. A null or empty URL loads nothing and leaves the view's current
     * image in place.
     */
    private void showTopicImage(ImageView imageView, final String url_avatar) {
        imageView.setTag(url_avatar);
        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = imageLoader.loadImage(imageView, url_avatar, 2, new ImageLoader.ImageDownloadedCallBack() {
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    // The callback can arrive after the view has been tagged with another URL; the
                    // tag check drops those stale results.
                    if (imageView.getTag() == url_avatar) imageView.setImageBitmap(bitmap);
                }
            });
            // A non-null return is drawn at once; otherwise the view waits for the callback.
            if (bitmap != null) imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds one square thumbnail sized so that five fit across the screen.
     */
    protected View getImageView(String result) {

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        // For example, a 1080-pixel-wide display gives 1080 / 5 - 20 = 196 pixels per side, and
        // with 10-pixel side margins each cell takes 216 pixels, so five cells fill the row.
        params.height = params.width = getWindowManager().getDefaultDisplay().getWidth() / 5 - 20;
        params.rightMargin = 10;
        params.leftMargin = 10;
        params.topMargin = 20;
        params.bottomMargin = 20;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        showTopicImage(imageView, result);
        return imageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_info);

        // Both loaders must exist before onResume runs loadData, because the handler uses them to
        // draw images.
        avatarLoader = new AvatarLoader(this);
        imageLoader = new ImageLoader(this);
        // The extra must be present: it is dereferenced below and is sent in every request.
        username = this.getIntent().getStringExtra("username");

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.re_department_info);
        //设置头像
        iv_userImg = (ImageView) relativeLayout.findViewById(R.id.iv_userImg);

        //昵称和账号
        tv_nickName = (TextView) relativeLayout.findViewById(R.id.tv_nickName);
        tv_account = (TextView) relativeLayout.findViewById(R.id.tv_account);

        btn_follow = (Button) findViewById(R.id.btn_user_follow);
        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // follow() makes blocking network calls, so it runs off the main thread and
                // reports back only through handler messages.
                new Thread() {
                    public void run() {
                        follow();
                    }
                }.start();
            }
        });

        RelativeLayout r_theme = (RelativeLayout) findViewById(R.id.re_department_theme);
        //我的主题
        r_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DepartmentInfoActivity.this, MyThemeActivity.class);
                // The username comes from the launching intent, so it is known before the profile load.
                intent.putExtra("username", username);
                startActivity(intent);
            }
        });

        ll_my_theme_list = (LinearLayout) r_theme.findViewById(R.id.ll_my_theme_list);

        tv_desc_content = (TextView) findViewById(R.id.tv_desc_content);

        gv_ias = (ExpandGridView) findViewById(R.id.gv_ias);

        //推荐商家
        rl_recommend_department = (RelativeLayout) this.findViewById(R.id.rl_recommend_department);
        rl_recommend_department.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DepartmentInfoActivity.this, RecommendFriendActivity.class);
                // The row's own account is passed as the name being recommended, with
                // userOrDepartment set to false.
                intent.putExtra("recommendedName", username);
                intent.putExtra("userOrDepartment", false);
                startActivity(intent);
            }
        });

        //聊天
        rl_customer_service = (RelativeLayout) this.findViewById(R.id.rl_customer_service);
        // The chat row is made visible only when the page shows someone other than the logged-in
        // user.
        if (!username.equals(SystemInit.getCurrentUsername())) {
            rl_customer_service.setVisibility(View.VISIBLE);
        }
        rl_customer_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("username", username);
                intent.setClass(DepartmentInfoActivity.this, ChatActivity.class);
                startActivity(intent);
                // Finishing here means Back from the chat does not return to this page.
                finish();
            }
        });

        re_setting_topic = (RelativeLayout) findViewById(R.id.re_setting_topic);
        re_setting_server = (RelativeLayout) findViewById(R.id.re_setting_server);
        re_setting_im = (RelativeLayout) findViewById(R.id.re_setting_im);
        tb_setting_topic = (ToggleButton) findViewById(R.id.tb_setting_topic);
        tb_setting_server = (ToggleButton) findViewById(R.id.tb_setting_server);
        tb_setting_im = (ToggleButton) findViewById(R.id.tb_setting_im);
        // This local comes from the intent and is separate from the isFollow field, which the
        // profile load sets. Only when it is true are the receive settings fetched and the toggles
        // wired.
        boolean isFollow=getIntent().getBooleanExtra("isFollow",false);
        if (isFollow){
            initReceiveSetting();
            //接收设置
            tb_setting_topic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each toggle saves the state of all three toggles, not just its own.
                    saveSetting();
                }
            });

            tb_setting_server.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSetting();
                }
            });

            tb_setting_im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSetting();
                }
            });
        }
    }

    /**
     * Fetches the current receive settings on a worker thread and posts message 6 with the three
     * values as strings. A reply whose result is not 1 posts nothing, so the setting rows keep
     * their layout state.
     */
    private void initReceiveSetting() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                json.put("transcode", 2011);
                json.put("myName", SystemInit.getCurrentUsername());
                json.put("username", username);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                if (result.getInteger("result") == 1) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("isReceiveTopic", result.getString("isReceiveTopic"));
                    bundle.putString("isReceiveServer", result.getString("isReceiveServer"));
                    bundle.putString("isReceiveIm", result.getString("isReceiveIm"));
                    msg.setData(bundle);
                    // Handler case 6 shows or hides the three setting rows depending on whether
                    // all three values are non-empty.
                    msg.what = 6;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
    /**
     * Sends the state of all three toggles in one request. A failure reply posts its reason for a
     * toast; a success reloads the settings from the server so the toggles match what was saved.
     */
    private void  saveSetting() {
        Log.i("UserInfoActivity", "主题，聊天设置");
        new Thread() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                json.put("transcode", 2010);

                // A checked toggle is sent as 0 and an unchecked one as 1, the same mapping
                // handler case 6 uses when it checks a toggle for "0".
                if (tb_setting_topic.isChecked()) {
                    json.put("isReceiveTopic", 0);
                }else {
                    json.put("isReceiveTopic", 1);
                }
                if (tb_setting_server.isChecked()) {
                    json.put("isReceiveServer", 0);
                } else {
                    json.put("isReceiveServer", 1);
                }
                if (tb_setting_im.isChecked()) {
                    json.put("isReceiveIm", 0);
                }else {
                    json.put("isReceiveIm", 1);
                }
                json.put("myName", SystemInit.getCurrentUsername());
                json.put("username",username);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                Log.i("UserInfoActivity", "UPDATE_RECEIVE_SETTING Result:" + result);
                if (result.getInteger("result") != 1) {
                    Message msg = new Message();
                    msg.obj = result.getString("reason");
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
                else{
                        initReceiveSetting();
                }
            }
        }.start();

    }
    /**
     * Only defers to the superclass; no request is cancelled when the page stops.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts four independent threads whose replies can arrive in any order. Each reply has its
     * own message code and touches different views, so the order does not matter.
     */
    private void loadData(){
        //更新信息
        getUserInfoFromServer();
        //获取我的主题图片
        getMyTopicImgsFromServer();
        //获取投顾
        getMyIAsFromServer();
        //获取描述
        getDescriptionFromServer();
    }

    /**
     * Set by the description thread and read by handler case 5.
     */
    private String desc;

    private void getDescriptionFromServer() {
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                json.put("transcode", 11001);
                json.put("username", username);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                // The null check on result comes first so that a reply without that key skips the
                // update instead of unboxing null.
                if (result.get("result") != null && result.getInteger("result") == 1) {
                    if (result.get("desc") != null) {
                        desc = result.getString("desc");
                        handler.sendEmptyMessage(5);
                    }
                }
            }
        }.start();
    }

    private void getMyIAsFromServer() {
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                json.put("transcode", 1401);
                json.put("username", username);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                if (result.get("result") != null && result.getInteger("result") == 1) {
                    if (result.get("iaList") != null) {
                        // A fresh list is built on each load, and handler case 3 then sets a new
                        // adapter over it.
                        iaList = new ArrayList<>();
                        JSONArray iasJSONArray = result.getJSONArray("iaList");
                        for (int i = 0; i < iasJSONArray.size(); i++) {
                            UserInfoBean userInfo = JSON.toJavaObject(iasJSONArray.getJSONObject(i), UserInfoBean.class);
                            iaList.add(userInfo);
                        }
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        }.start();
    }

    private void getMyTopicImgsFromServer() {
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                json.put("transcode", 3006);
                // This request uses the key userName, unlike the username key in the other
                // requests here.
                json.put("userName", username);
                json.put("pageNo", 1);
                // Up to eight images are requested, but handler case 2 shows at most five.
                json.put("pageSize", 8);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                Log.i("FragmentTopic", "getTopicsFromServer Result:" + result);
                if (result != null && result.get("result") != null && result.getInteger("result") == 1) {
                    Message msg = new Message();
                    // A missing imgs value returns without posting, so the strip keeps its
                    // previous thumbnails.
                    if (result.getString("imgs") == null) return;
                    if (StringUtils.isNotEmpty(result.getString("imgs"))) {
                        // The value is a semicolon-separated URL list; for example "a;b;" splits
                        // into ["a", "b"] because String.split drops trailing empty strings.
                        msg.obj = result.getString("imgs").split(";");
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Filled by the profile thread and read by handler case 1; empty strings stand in for missing
     * nickname and avatar values.
     */
    private String nickName, avatar, account;
    private TextView tv_nickName, tv_account, tv_desc_content;
    private void getUserInfoFromServer() {
        Log.i("FragmentProfile", "获取用户基本信息");
        new Thread() {
            public void run() {
                String myUsername = SystemInit.getCurrentUsername();
                // The result is kept in the userInfo field, which follow() reuses so it does not
                // have to fetch the profile again.
                userInfo = UserPage.getUserInfoByUsernames(username, myUsername);
                // With no profile, nothing is posted and the views keep their earlier text.
                if (userInfo == null) return;
                if (StringUtils.isNotEmpty(userInfo.getNickname()))
                    nickName = userInfo.getNickname();
                else nickName = "";
                if (StringUtils.isNotEmpty(userInfo.getHttpico()))
                    avatar = userInfo.getHttpico();
                else avatar = "";
                // The prefix is always shown; an empty account shows the prefix followed by a
                // "none" text.
                if (StringUtils.isEmpty(userInfo.getAccount()))
                    account = "智联信号：无";
                else
                    account = "智联信号:" + userInfo.getAccount();

                // A non-empty fid marks the account as already followed.
                if (StringUtils.isNotEmpty(userInfo.getFid())) {
                    isFollow = true;
                } else {
                    isFollow = false;
                }

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Runs on a worker thread. It fills in missing user info with blocking lookups, then sends
     * 1701 when isFollow is true and 1700 otherwise. A reply of 1 sets isFollow true, 2 sets it
     * false, and both post message 4; any other result posts message -1 with the server's reason.
     */
    public void follow() {
        JSONObject jsonObject = new JSONObject();

        // myInfo is cached after the first successful lookup, so later clicks skip this call.
        if (myInfo == null) {
            myInfo = UserPage.getUserInfoByUsername(SystemInit.getCurrentUsername());
        }
        if (userInfo == null) {
            userInfo = UserPage.getUserInfoByUsername(username);
        }

        // If either lookup failed, the user gets a toast and no request is sent.
        if (myInfo == null || userInfo == null) {
            Message msg = new Message();
            msg.what = -1;
            Bundle bundle = new Bundle();
            bundle.putString("reason", "操作失败，用户信息加载失败");
            msg.setData(bundle);
            // The reason goes into both the bundle and msg.obj, and handler case -1 reads only
            // msg.obj.
            msg.obj = bundle.getString("reason");
            handler.sendMessage(msg);
            return;
        }
        jsonObject.put("username", userInfo.getUsername());
        jsonObject.put("myname", myInfo.getUsername());
        if (isFollow) {
            jsonObject.put("transcode", 1701);
        } else {
            jsonObject.put("transcode", 1700);
        }

        JSONObject result = RetrofitTools.dataTrans(jsonObject.toJSONString());

        if (result.getInteger("result") == 1) {
            Message msg = new Message();
            msg.what = 4;
            isFollow = true;
            handler.sendMessage(msg);
        } else if (result.getInteger("result") == 2) {
            Message msg = new Message();
            msg.what = 4;
            isFollow = false;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = -1;
            Bundle bundle = new Bundle();
            bundle.putString("reason", "操作失败，" + result.getString("reason"));
            msg.setData(bundle);
            msg.obj = bundle.getString("reason");
            handler.sendMessage(msg);
        }
    }

    /**
     * Created in onCreate and used only by showUserAvatar for the profile picture.
     */
    private AvatarLoader avatarLoader;

    /**
     * Works like showTopicImage but uses the avatar loader and FIT_CENTER, and takes no size
     * argument.
     */
    private void showUserAvatar(ImageView iamge, final String url_avatar) {
        iamge.setTag(url_avatar);
        iamge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader
                    .loadImage(iamge, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
                        public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                            if (imageView.getTag() == url_avatar) imageView.setImageBitmap(bitmap);
                        }
                    });
            if (bitmap != null) iamge.setImageBitmap(bitmap);
        }
    }

    /**
     * Set by the profile thread or by follow(); follow() fetches it itself only while it is still
     * null.
     */
    private UserInfoBean userInfo;
    private RelativeLayout re_setting_topic,
            re_setting_server, re_setting_im;
    private ToggleButton tb_setting_topic,
            tb_setting_server, tb_setting_im;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * handleMessage runs there and may touch views. The worker threads never touch views directly;
     * they only post these codes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows msg.obj as the text, so senders of -1 must put the reason in obj.
                case -1:
                    Toast.makeText(getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG).show();
                    break;
                // Applies the profile fields and sets the follow button's label and colour from
                // isFollow.
                case 1:
                    tv_nickName.setText(nickName);
                    tv_account.setText(account);
                    showUserAvatar(iv_userImg, avatar);
                    if (isFollow) {
                        btn_follow.setText("已关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#666666"));
                    } else {
                        btn_follow.setText("+ 关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
                    }
                    break;
                case 2:
                    String[] imgs = (String[]) msg.obj;
                    // Caps the thumbnails at five; for example, eight URLs give five views and
                    // three URLs give three. Old views are removed first so that repeated loads do
                    // not stack.
                    int length = imgs.length < 5 ? imgs.length : 5;
                    ll_my_theme_list.removeAllViews();
                    for (int i = 0; i < length; i++) {
                        View imageView = getImageView(imgs[i]);
                        ll_my_theme_list.addView(imageView);
                    }
                    break;
                case 3:
                    gv_ias.setAdapter(new InvestmentAdviserAdapter(DepartmentInfoActivity.this, iaList));
                    break;
                // Restyles the button after a follow request, using the isFollow value that
                // follow() set.
                case 4:
                    if (isFollow) {
                        btn_follow.setText("已关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#666666"));
                    } else {
                        btn_follow.setText("+ 关注");
                        btn_follow.setBackgroundColor(Color.parseColor("#03A3FF"));
                    }
                    break;
                case 5:
                    tv_desc_content.setText(desc);
                    break;
                case 6:
                    Bundle b = msg.getData();
                    String isReceiveTopic = b.getString("isReceiveTopic");
                    String isReceiveServer = b.getString("isReceiveServer");
                    String isReceiveIm = b.getString("isReceiveIm");
                    // The rows are shown only when all three values are non-empty. A "0" checks a
                    // toggle, and any other value leaves that toggle as it was.
                    if (StringUtils.isNotEmpty(isReceiveTopic) && StringUtils.isNotEmpty(isReceiveServer) && StringUtils.isNotEmpty(isReceiveIm)){
                        re_setting_topic.setVisibility(View.VISIBLE);
                        re_setting_server.setVisibility(View.VISIBLE);
                        re_setting_im.setVisibility(View.VISIBLE);
                        if ("0".equals(isReceiveTopic)) {
                            tb_setting_topic.setChecked(true);
                        }
                        if ("0".equals(isReceiveServer)) {
                            tb_setting_server.setChecked(true);
                        }
                        if ("0".equals(isReceiveIm)) {
                            tb_setting_im.setChecked(true);
                        }
                    }else{
                        re_setting_topic.setVisibility(View.GONE);
                        re_setting_server.setVisibility(View.GONE);
                        re_setting_im.setVisibility(View.GONE);
                    }

                default:
                    break;
            }
        }

    };


    @Override
    public void onResume() {
        // loadData runs on every resume, not only the first, so returning from another screen
        // refetches all four parts of the page.
        loadData();   //刷新数据
        super.onResume();
    }

    /**
     * Takes a View parameter to match the signature Android uses for onClick handlers declared in
     * a layout.
     */
    public void back(View view){
        finish();
    }
}
