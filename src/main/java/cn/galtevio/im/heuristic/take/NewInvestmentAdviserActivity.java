/*
 * Shows an organisation's request to link the current user to it in a customer-manager role, and
 * lets the user accept or refuse. onCreate reads orgUsername from the intent, loads that account's
 * profile on a background thread and posts what=1 so loadUserData fills the card. Accepting
 * registers the role through UserPage.addRoleUserInfo and, when the reply asks for it, creates an
 * XMPP account for the role; refusing sends transcode 2201 through agreeOrRefuseToAdviser. Results
 * return through handler: -1 toasts and keeps the screen, 2 toasts, clears notification 390 and
 * the organisation's conversation, then closes, 4 toasts and closes.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * 新投资顾问
 */
public class NewInvestmentAdviserActivity extends Activity {

    private Button btn_agree;
    private Button btn_disagree;

    private ImageView iv_department_avatar;
    private TextView tv_department_name;
    private TextView tv_department_region;
    private TextView tv_department_account;
    private TextView tv_adviser_request_msg;

    /**
     * Set by the loader thread; the accept path also reads its nickname to name the role account,
     * so that path depends on the load having finished.
     */
    private UserInfoBean userInfo;
    private String message;
    /**
     * Requesting organisation's username; used for the profile lookup, both server calls, the role
     * account name and the conversation deleted on success.
     */
    private String orgUsername;
    private AvatarLoader avatarLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_investment_adviser);

        avatarLoader = new AvatarLoader(NewInvestmentAdviserActivity.this);

        btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_disagree = (Button) findViewById(R.id.btn_disagree);

        iv_department_avatar = (ImageView)findViewById(R.id.iv_department_avatar);
        tv_department_name = (TextView)findViewById(R.id.tv_department_name);
        tv_department_region = (TextView)findViewById(R.id.tv_department_region);
        tv_department_account= (TextView)findViewById(R.id.tv_department_account);
        tv_adviser_request_msg= (TextView)findViewById(R.id.tv_adviser_request_msg);

        orgUsername = getIntent().getStringExtra("orgUsername");
        // Read once at creation; both buttons use this value for the rest of the screen's life.
        final String myUsername = SystemInit.getCurrentUsername();

        new Thread(){
            @Override
            public void run() {
                // When the lookup yields null nothing is posted and the card keeps its layout
                // defaults.
                userInfo = UserPage.getUserInfoByUsername(orgUsername);
                if(userInfo==null){
                    return;
                }
                Message msg =new Message();
                msg.what =1;
                handler.sendMessage(msg);
            }
        }.start();

        btn_agree.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        try {
                            // The reply decides the path: a missing or '0' result fails with the
                            // server's reason appended; otherwise isExist chooses between
                            // reporting success at once and first creating an XMPP account.
                            JSONObject jsonobj = UserPage.addRoleUserInfo(myUsername, orgUsername, 2);
                            if (jsonobj.get("result") == null || "0".equals(jsonobj.getString("result"))) {//添加角色失败！
                                Message msg = handler.obtainMessage();
                                msg.what = -1;
                                Bundle data = new Bundle();
                                data.putString("reason", "关联失败，" + jsonobj.get("reason"));
                                msg.setData(data);
                                handler.sendMessage(msg);
                                return;
                            }
                            //移除之前的用户信息缓存
                            UserPage.removeUserCache(myUsername);
                            //如果联系人不存在，则需要重新添加
                            if (jsonobj.get("isExist") != null && !"0".equals(jsonobj.getString("isExist"))) {
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                Bundle data = new Bundle();
                                data.putString("reason", "关联成功，重新登录可以选择客户经理角色");
                                msg.setData(data);
                                handler.sendMessage(msg);
                            } else {
                                try {
                                    // The account name is own username, '-', organisation
                                    // username, e.g. 'u1' and 'o9' give 'u1-o9'; the password is
                                    // the reply's rolePassword and the display name is '客户经理-'
                                    // plus the organisation's nickname.
                                    String account = myUsername + "-" + orgUsername;
                                    String passWord = jsonobj.getString("rolePassword");
                                    // If the profile never loaded, userInfo is null here and the
                                    // resulting exception goes to the catch below, which reports a
                                    // link failure.
                                    String nickName = "客户经理" + "-" + userInfo.getNickname();

                                    XMPPTCPConnection connection = SystemInit.getCurrentInstance();
                                    Map<String, String> attr = new HashMap<String, String>();
                                    attr.put("name", nickName);
                                    // Any failure here reports '关联失败' instead of the outer '操作失败',
                                    // even though the server has already accepted the role.
                                    AccountManager.getInstance(connection).createAccount(account, passWord, attr);
                                    Message msg = handler.obtainMessage();
                                    msg.what = 2;
                                    Bundle data = new Bundle();
                                    data.putString("reason", "关联成功，重新登录可以选择客户经理角色");
                                    msg.setData(data);
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message msg = handler.obtainMessage();
                                    msg.what = -1;
                                    Bundle data = new Bundle();
                                    data.putString("reason", "关联失败，请稍后重试");
                                    msg.setData(data);
                                    handler.sendMessage(msg);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = handler.obtainMessage();
                            msg.what = -1;
                            Bundle data = new Bundle();
                            data.putString("reason", "操作失败，请稍后重试");
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        });

        btn_disagree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Refusal goes only through the transcode call; nothing is sent over the chat to
                // the organisation.
                JSONObject obj = new JSONObject();
                //拒绝关联请求
                obj.put("transcode", 2201);
                obj.put("orgUsername",orgUsername);
                obj.put("myUsername",myUsername);
                agreeOrRefuseToAdviser(obj);
            }
        });
    }

    /**
     * Sends the given JSON on a worker thread and maps the reply: null gives what=4 with a fixed
     * reason, result 1 gives what=2 with the server's reason, and anything else gives what=4. Both
     * 2 and 4 close the screen, so a refusal the server declines still finishes the activity.
     */
    protected void agreeOrRefuseToAdviser(final JSONObject paramJson){
        new Thread() {
            @Override
            public void run() {
                String dataString = paramJson.toString();
                JSONObject dataTrans = RetrofitTools.dataTrans(dataString);
                if (dataTrans == null) {
                    Message msg = new Message();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putString("reason", "获取数据失败");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }
                // Comparing with Integer.valueOf(1).equals avoids unboxing, so a missing result
                // counts as failure instead of throwing.
                if (Integer.valueOf(1).equals(dataTrans.getInteger("result"))) {
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle data = new Bundle();
                    data.putString("reason", dataTrans.getString("reason"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putString("reason", dataTrans.getString("reason"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Region joins the non-null country, province and area, each with a trailing space, e.g. only
     * province 'P' gives 'P '. Name and avatar are set only for non-empty values, so empty ones
     * keep the layout defaults.
     */
    private void loadUserData() {
        String regin="";
        if(userInfo.getCountry()!=null){
            regin =userInfo.getCountry()+" ";
        }

        if(userInfo.getProvince()!=null){
            regin +=userInfo.getProvince()+" ";
        }

        if(userInfo.getArea()!=null){
            regin+=userInfo.getArea()+" ";
        }
        tv_department_region.setText(regin);
        if(userInfo.getAccount()!=null){
            tv_department_account.setText(userInfo.getAccount());
        }else {
            tv_department_account.setText("无");
        }

        //机构名称
        if(StringUtils.isNotEmpty(userInfo.getNickname())){
            tv_department_name.setText(userInfo.getNickname());
        }
        //机构头像
        if(StringUtils.isNotEmpty(userInfo.getHttpico())){
            showUserAvatar(iv_department_avatar,userInfo.getHttpico());
        }
    }

    /**
     * The URL is stored as the tag so a late download can check the view still wants it; a bitmap
     * returned at once is set right away, and one delivered later arrives through the callback.
     */
    private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
        iamgeView.setTag(url_avatar);
        if (url_avatar != null&&!url_avatar.equals("")) {
            Bitmap avatar = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    // Reference comparison: the bitmap is applied only while the tag is still this
                    // exact string object.
                    if (imageView.getTag() == url_avatar) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

            });
            if (avatar != null) {
                iamgeView.setImageBitmap(avatar);
            }
        }
    }

    public void back(View view){
        finish();
    }

    /**
     * Created with the activity, so it runs on the main thread's looper; unlike the friend screen,
     * case 1 clears no notification, and that only happens on success in case 2.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case -1:
                    String reason = data.getString("reason");
                    Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    loadUserData();
                    break;
                case 2:
                    Toast.makeText(NewInvestmentAdviserActivity.this,data.getString("reason"), Toast.LENGTH_SHORT).show();
                    //清空通知栏
                    NotificationManager notificationManager = (NotificationManager)NewInvestmentAdviserActivity.this.getSystemService(NOTIFICATION_SERVICE);
                    // Success clears notification 390 and deletes stored conversations addressed
                    // to the organisation before closing.
                    notificationManager.cancel(390);

                    ConversationDao conversationDao = new ConversationDao(NewInvestmentAdviserActivity.this);
                    conversationDao.deleteByToId(orgUsername);

                    finish();
                    break;
                // Covers both a missing reply and a result other than 1 from the server; it toasts
                // and closes, unlike -1, which leaves the screen open.
                case 4:
                    Toast.makeText(NewInvestmentAdviserActivity.this,data.getString("reason"),2000).show();
                    finish();
                    break;
            }
        }
    };
}
