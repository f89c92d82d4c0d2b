/*
 * Shows followed users as rows with avatar, nickname, badge icons and a follow button, and sends
 * follow or unfollow requests for them. getView builds each row and reads the follow state for
 * each username from followStates. A button tap calls follow, which runs the request on a worker
 * thread, writes the new state into followStates and the row's holder, then posts a message to
 * handler. handler runs on the looper of the thread that built the adapter, and it either redraws
 * the button or shows a toast with the reason. followStates is shared between the worker threads
 * and getView, so it is a synchronized map.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFollowListAdapter extends BaseAdapter {
    
    private LayoutInflater  mInflater = null;
    private Context         context;
    private List<UserInfoBean> data;
    private AvatarLoader       avatarLoader;
    /**
     * Keyed by username. A missing key means no reply has come back for that user yet, so the row
     * keeps the layout's default button and holder.isFollow stays true. Entries outlive the views,
     * so a state set by one tap survives when getView builds that row again.
     */
    private final Map<String, Boolean> followStates = Collections.synchronizedMap(new HashMap<String, Boolean>());


    public MyFollowListAdapter(Context context, List<UserInfoBean> data) {
        super();
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        avatarLoader = new AvatarLoader(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * 重写适配器的getView方法
     * 这个方法中对数据进行自定义，对需要处理的逻辑进行相应操作
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {  
        // A fresh holder and a freshly inflated row are built on every call, and convertView is
        // never reused. The follow state in the holder is restored from followStates, and it
        // starts as true when no state has been recorded for the user.
        ViewHolder holder = new ViewHolder();
        
        UserInfoBean userInfoBean = data.get(position);
        final String title = userInfoBean.getNickname();  
        final String headImg = userInfoBean.getHttpico();
        final UserInfoBean user = userInfoBean;
        convertView = mInflater.inflate(R.layout.item_myfollow_list, null);
        
        holder.title = (TextView) convertView.findViewById(R.id.tv_name);
        holder.button = (Button) convertView.findViewById(R.id.btn_follow);
        Boolean savedFollow = followStates.get(user.getUsername());
        if (savedFollow != null) {
            holder.isFollow = savedFollow.booleanValue();
            // The drawables match the ones handler case 4 uses: fans for a followed user,
            // focus_add otherwise.
            holder.button.setBackgroundResource(holder.isFollow ? R.drawable.fans : R.drawable.focus_add);
        }
        holder.img = (ImageView) convertView.findViewById(R.id.iv_headImg);
        showUserAvatar(holder.img,headImg);
        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                // The flags are unboxed with intValue, so getIsDepartment, getIsKol and getIsIA
                // must be non-null. Department accounts open DepartmentInfoActivity and all others
                // open UserInfoActivity, and both get isFollow true plus the username.
                if(user!=null && 1==user.getIsDepartment().intValue()){
                    intent = new Intent(mInflater.getContext(),DepartmentInfoActivity.class);
                    intent.putExtra("isFollow", true);
                }else{
                    intent = new Intent(mInflater.getContext(),UserInfoActivity.class);
                    intent.putExtra("isFollow", true);
                }
                
                intent.putExtra("username", user.getUsername());
                mInflater.getContext().startActivity(intent);
            }});
        
        holder.iv_k = (ImageView) convertView.findViewById(R.id.iv_k);
        holder.iv_ia = (ImageView) convertView.findViewById(R.id.iv_ia);
        if(1==user.getIsKol().intValue()){
            holder.iv_k.setVisibility(View.VISIBLE);
        }
        // When both flags are 1, the IA icon wins because this check hides the KOL icon that was
        // just shown.
        if(1==user.getIsIA().intValue()){
            holder.iv_k.setVisibility(View.GONE);
            holder.iv_ia.setVisibility(View.VISIBLE);
        }
        
        holder.title.setText(title);  
        holder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current username is read at tap time, not when the row is built.
                String myname = SystemInit.getCurrentUsername();
                follow(user,myname,holder);
            }
            
        });
        
        return convertView;
    }
    
    private static class ViewHolder {
        public TextView info;
        public Button button;
        public TextView title;
        public ImageView img;
        public ImageView iv_k;
        public ImageView iv_ia;
        
        public boolean isFollow = true;
    }
    
    /**
     * what -1 shows the bundle's reason as a toast. what 4 casts msg.obj to the row's ViewHolder
     * and redraws its button from isFollow, which the worker thread set before it posted. Any
     * other code is ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch(msg.what){
            case -1:
                String reason = bundle.getString("reason");
                Toast.makeText(context, reason, 2000).show();
                break;
            case 4:
                ViewHolder holder = (ViewHolder)msg.obj;
                if(holder.isFollow){
                    holder.button.setBackgroundResource(R.drawable.fans);
                } else{
                    holder.button.setBackgroundResource(R.drawable.focus_add);
                }
                break;
            }
        };
    };
    
    /**
     * The request runs on a new thread. It sends transcode 1701 while holder.isFollow is true and
     * 1700 otherwise. A row with no recorded state starts as true, so its first tap sends 1701.
     * A result of 1 sets the state to true, 2 sets it to false, and any other result shows the
     * server's reason.
     */
    public void follow(final UserInfoBean userInfo, final String myname,final ViewHolder holder) {
        
        new Thread() {
            public void run() {

                JSONObject params = new JSONObject();
                params.put("username", userInfo.getUsername());
                
                // The sender's own profile is looked up by name. If none is found, no request is
                // sent and a -1 message reports the failure.
                UserInfoBean userInfoBean = UserPage.getUserInfoByUsername(myname);
                if (userInfoBean==null) {
                    Message msg = new Message();
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason",
                            "操作失败，用户数据获取失败");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    
                    return;
                }
                params.put("myname", userInfoBean.getUsername());
                
                if(holder.isFollow){
                    params.put("transcode", 1701);
                } else{
                    params.put("transcode", 1700);
                }
                
                String paramsStr = params.toJSONString();
                // dataTrans returns its reply directly, so the call blocks this worker thread and
                // not the UI thread until the reply arrives.
                JSONObject returnJson = RetrofitTools.dataTrans(paramsStr);

                // Example: with the state true, a tap sends 1701. A reply of 2 stores false, so
                // the next tap sends 1700 and the button shows focus_add.
                if (returnJson.getInteger("result") == 1) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = holder;
                    Bundle data = new Bundle();
                    // The holder and the map are updated before the message is posted, so handler
                    // reads the new value when it redraws.
                    holder.isFollow=true;
                    followStates.put(userInfo.getUsername(), Boolean.TRUE);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else if (returnJson.getInteger("result") == 2) {
                    holder.isFollow=false;
                    followStates.put(userInfo.getUsername(), Boolean.FALSE);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    msg.what = 4;
                    msg.obj = holder;
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = -1;
                    Bundle data = new Bundle();

                    data.putString("reason",
                            "操作失败，" + returnJson.getString("reason"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        }.start();
        
    
    }


    
    /**
     * 显示图片
     * 
     * @param view
     * @param url_avatar
     */
    private void showUserAvatar(final ImageView view, final String url_avatar) {
        // A null or empty URL leaves the view untouched, so the layout's default image stays.
        if (url_avatar == null || url_avatar.equals("")){
            return;
        }
        
        // The tag records which URL this view currently expects. The callback compares it by
        // reference, so only this same String object passes the check.
        view.setTag(url_avatar);
        
        if (url_avatar != null && !url_avatar.equals("")){
            Bitmap bitmap = avatarLoader.loadImage(view, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    if(imageView.getTag() == url_avatar){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            // A non-null return is shown at once. Otherwise the image appears only when the
            // download callback fires.
            if(bitmap!=null){
                view.setImageBitmap(bitmap);
            }
        }
    }
}
