/*
 * Drives sign-in and sign-out of the XMPP session, showing a shared spinner dialog and reporting
 * results through toasts. login checks both fields on the calling thread and opens a fresh
 * connection. On a worker thread it then initializes SystemInit, preloads home data and logs in,
 * posting what 1 or -1 to the internal handler. The handler dismisses the dialog and shows the
 * reason or a success toast; on success it also starts Mainpager. initHomeData fetches lists with
 * transcode 10000 into the home user and card caches. logout disconnects on the calling thread and
 * stops UserBinderSerivce.
 */
package cn.galtevio.im.heuristic.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.PublisherCardBean;
import cn.galtevio.im.heuristic.bean.HomeUserBean;
import cn.galtevio.im.heuristic.cache.BitmapCache;
import cn.galtevio.im.heuristic.cache.HomeCardBeanCache;
import cn.galtevio.im.heuristic.cache.HomeUserBeanCache;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.Mainpager;
import cn.galtevio.im.heuristic.utils.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class LoginService {

    /**
     * One dialog serves both login and logout; it is built from the constructor's context, and the
     * handler dismisses it on every message it receives.
     */
    private ProgressDialog dialog;
    private Context mContext;

    public LoginService(Context mContext) {
        this.mContext = mContext;
        dialog = new ProgressDialog(mContext);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this LoginService,
     * so construction must happen on a looper thread, normally the UI thread; worker-thread
     * messages then run their toasts and startActivity there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            // Message.getData creates an empty bundle when none was set, so for the success
            // message from login reason is simply null and unused.
            String reason = bundle.getString("reason");
            dialog.dismiss();
            switch (msg.what) {
                case -1:
                    Toast.makeText(mContext, reason, Toast.LENGTH_LONG).show();
                    break;
                // 登录成功
                case 1:
                    Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(mContext, Mainpager.class); //切换Activity
                    mContext.startActivity(intent);
                    break;

            }
        }

    };


    /**
     * Runs on the calling thread. When the connection reports connected, it disconnects and stops
     * UserBinderSerivce; otherwise it only dismisses the dialog. Any exception, for example from
     * SystemInit.getCurrentInstance, is reported through the handler as network unavailable with
     * what -1.
     */
    public void logout(String username, String password) {
        dialog.setMessage("正在退出...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        try {
            XMPPTCPConnection conn = SystemInit.getCurrentInstance();
            if (conn.isConnected()) {
                conn.disconnect();
                Intent intent = new Intent(mContext, UserBinderSerivce.class);
                mContext.stopService(intent);
            }
            dialog.dismiss();
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = -1;
            Bundle bundle = new Bundle();
            bundle.putString("reason", "网络不可用");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }


    public void login(final String username, final String password) {

        // The message is obtained before any checks and filled in by whichever worker branch
        // finishes; the early returns below leave it unsent.
        final Message msg = handler.obtainMessage();
        dialog.setMessage("正在登录...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        // StringUtils.isEmpty is true for both null and "", so either rejects the login before any
        // network work, with a toast instead of a handler message.
        if (StringUtils.isEmpty(username)) {
            dialog.dismiss();
            Toast.makeText(mContext, "登录失败：请填写用户名", Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(password)) {
            dialog.dismiss();
            Toast.makeText(mContext, "登录失败：请填写登录密码", Toast.LENGTH_LONG).show();
            return;
        }
        // 每次登录都新建连接, 旧连接会用上次的密码自动登录
        SystemInit.getNewConnection();

        new Thread() {
            public void run() {
                try {
                    // SystemInit.init must run before initHomeData and the login call; home data
                    // failures are caught and printed so they do not stop the login, leaving the
                    // caches as they were.
                    SystemInit.init(mContext.getApplicationContext());
                    //初始化首页数据
                    try {
                        initHomeData(mContext.getApplicationContext(), username);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SystemInit.login(username, password, true);
                    msg.what = 1;
                    handler.sendMessage(msg);
                } catch (SmackException e) {
                    dialog.dismiss();
                    msg.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "登录失败，服务器访问失败");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    e.printStackTrace();
                } catch (IOException e) {
                    msg.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "登录失败，数据传输失败");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    e.printStackTrace();
                } catch (Exception e) {
                    msg.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "登录失败，帐号或密码错误");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * 初始化首页数据
     *
     * @param context
     * @param username
     */
    private static void initHomeData(Context context, String username) {
        // Only conversations with toType 1 contribute, and each id is followed by a ';'. Type-1
        // conversations a and b plus a conversation g of another type give "a;b;", and no match
        // gives "".
        List<Conversation> conversationList = new ConversationDao(context).getUserConversations(username);
        StringBuffer conversationUsernamesBuff = new StringBuffer();
        for (Conversation conversation : conversationList) {
            if (conversation.getToType() == 1) {
                conversationUsernamesBuff.append(conversation.getToId()).append(";");
            }
        }
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("transcode", 10000);
        jsonParams.put("username", username);
        jsonParams.put("conversationUsernames", conversationUsernamesBuff.toString());

        JSONObject resObj = RetrofitTools.dataTrans(jsonParams.toJSONString());
        // A reply with no result, or any result other than 1, leaves every cache untouched.
        if (resObj.get("result") != null) {
            int result = resObj.getInteger("result");
            if (result == 1) {
                //用户头像
                AvatarLoader avatarLoader = new AvatarLoader(context);
                BitmapCache avatarLoaderCache = avatarLoader.getInstance();
                // Avatars go into the cache returned by AvatarLoader.getInstance, while card and
                // headline images share this BitmapCache created for this call.
                BitmapCache homeCardImgCache = new BitmapCache();

                FileUtil avatarFileUtil = new FileUtil(context, "/sdcard/LIM/avatar/");
                FileUtil cardImgFileUtil = new FileUtil(context, "/sdcard/LIM/img/");
                //首页卡片缓存
                HomeCardBeanCache homeCardCache = HomeCardBeanCache.getInstance();
                //首页用户缓存
                HomeUserBeanCache homeUserCache = HomeUserBeanCache.getInstance();

                List<HomeUserBean> iaUserList = new ArrayList<HomeUserBean>();
                // Each of the four arrays is handled the same way: convert every element to its
                // bean, collect it, and pass its image to FileUtil.putImgCache with the matching
                // cache, FileUtil and directory. An absent array makes getJSONArray return null,
                // and the resulting exception ends the method; login catches it, so lists after
                // that point stay uncached.
                JSONArray jsonArray = resObj.getJSONArray("iaUserList");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject iaJsonObj = jsonArray.getJSONObject(i);
                    HomeUserBean iaUserBean = JSON.toJavaObject(iaJsonObj, HomeUserBean.class);
                    iaUserList.add(iaUserBean);
                    //用户头像
                    FileUtil.putImgCache(iaUserBean.getAvatar(), avatarLoaderCache, avatarFileUtil, "/sdcard/LIM/avatar/");
                }
                homeUserCache.putHomeUser("iaUserList", iaUserList);

                List<HomeUserBean> kolUserList = new ArrayList<HomeUserBean>();
                jsonArray = resObj.getJSONArray("kolUserList");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject kolJsonObj = jsonArray.getJSONObject(i);
                    HomeUserBean kolUserBean = JSON.toJavaObject(kolJsonObj, HomeUserBean.class);
                    kolUserList.add(kolUserBean);
                    //用户头像
                    FileUtil.putImgCache(kolUserBean.getAvatar(), avatarLoaderCache, avatarFileUtil, "/sdcard/LIM/avatar/");
                }
                homeUserCache.putHomeUser("kolUserList", kolUserList);

                List<PublisherCardBean> homeCardList = new ArrayList<PublisherCardBean>();
                jsonArray = resObj.getJSONArray("homeCardList");
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Home cards cache their homeImg, while hot cards below cache their headImg,
                    // both under the img directory.
                    PublisherCardBean homeCardBean = JSON.toJavaObject(jsonArray.getJSONObject(i), PublisherCardBean.class);
                    homeCardList.add(homeCardBean);
                    //卡片图片
                    FileUtil.putImgCache(homeCardBean.getHomeImg(), homeCardImgCache, cardImgFileUtil, "/sdcard/LIM/img/");
                }
                homeCardCache.putHomeCard("homeCardList", homeCardList);

                List<PublisherCardBean> hotCardList = new ArrayList<PublisherCardBean>();
                jsonArray = resObj.getJSONArray("hotCardList");
                for (int i = 0; i < jsonArray.size(); i++) {
                    PublisherCardBean hotCardBean = JSON.toJavaObject(jsonArray.getJSONObject(i), PublisherCardBean.class);
                    hotCardList.add(hotCardBean);
                    //头条图片
                    FileUtil.putImgCache(hotCardBean.getHeadImg(), homeCardImgCache, cardImgFileUtil, "/sdcard/LIM/img/");
                }
                homeCardCache.putHomeCard("hotCardList", hotCardList);

            }
        }
    }


}
