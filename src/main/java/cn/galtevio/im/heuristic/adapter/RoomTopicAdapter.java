/*
 * Shows room topics as list rows with like, collect, relay and reply counts, the owner's name and
 * avatar, the share time and an optional card preview. Like and collect clicks send a JSON request
 * on a new thread. The reply is posted to the adapter's handler together with the row's
 * ViewHolder, and the handler updates that row on the thread that created the adapter. A relay
 * click stores a listener in a static field and opens ReplyTopicActivity. Code that later receives
 * the activity result must fetch it with getResultListener and call it; only then does the relay
 * count change. The list is given to a constructor or to setUtList.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ReplyTopicActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RoomTopicAdapter extends BaseAdapter {

   private LayoutInflater inflater;
   private Context context;
   private List<UserTopicBean> list;
   private ImageLoader imageLoader;
   /**
    * Static, so one listener is shared by every instance. Each relay-panel click replaces it, so
    * it always belongs to the last row clicked.
    */
   private static PreferenceManager.OnActivityResultListener activityResultListener;
   /**
    * The only request code the relay listener acts on. Any other code is ignored but still
    * reported as handled.
    */
   public static final int RELAY_REQUEST = 5;
   private static class ViewHolder {
       ImageView topic_iv_heart;
       TextView topic_iv_heart_count;
       TextView topic_iv_show_nicknames;
       ImageView topic_iv_collect;
       TextView topic_iv_collect_count;
       TextView topic_iv_reply_count;
       TextView topic_iv_download_count;
       TextView topic_tv_name;
       ImageView topic_iv_avatar;
       TextView topic_tv_time;
       RelativeLayout topic_iv_heart_panel;
       RelativeLayout topic_iv_collect_panel;
       RelativeLayout topic_iv_download_panel;
       RelativeLayout topic_rl_card_panel;
       LinearLayout ll_room_topic_panel;
   }

   public RoomTopicAdapter(Context context, List<UserTopicBean> list) {
       this.context = context;
       inflater = LayoutInflater.from(this.context);
       this.list = list;
       imageLoader = new ImageLoader(inflater.getContext());
   }






   /**
    * Leaves list unset. getCount reports 0 until setUtList supplies a
    * list.
    */
   public RoomTopicAdapter(Context context) {
       this.context = context;
       inflater = LayoutInflater.from(this.context);
       imageLoader = new ImageLoader(inflater.getContext());
   }

   @Override
   public int getCount() {
       return list == null ? 0 : list.size();
   }

   @Override
   public UserTopicBean getItem(int i) {
       // Does not check for null the way getCount does. Callers must pass a position below
       // getCount.
       return list.get(i);
   }

   @Override
   public long getItemId(int i) {
       return i;
   }


   /**
    * 点赞、收藏、转发结果更新界面
    */
   private Handler handler = new Handler() {

       // A Handler made without a Looper binds to the thread that builds the adapter, so row views
       // are only touched there. For 1, 2 and 3, msg.obj is the ViewHolder of the row that sent the
       // request; for -1 it is the failure text. Only what values -1, 1, 2 and 3 are acted on.
       public void handleMessage(Message msg) {
           if (msg.what == -1) {
               Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
           }
           // The heart is highlighted only when the reason equals one fixed text; any other reason
           // resets it. The count and nickname texts are replaced by the server's strings as they
           // arrive.
           if (msg.what == 2) {
               ViewHolder holder = (ViewHolder) msg.obj;
               if ("\u70b9\u8d5e".equals(msg.getData().getString("reason"))) {
                       holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_hig);
               }
               else {
                   holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_nor);
               }
               holder.topic_iv_heart_count.setText(msg.getData().getString("newAgreeCount"));
               holder.topic_iv_show_nicknames.setText(msg.getData().getString("newAgreeNicknames"));
           }
           // Only a reason equal to one fixed text highlights the icon and updates the count. Any
           // other successful reason shows a toast and leaves the row as it was.
           if (msg.what == 3) {
               ViewHolder holder = (ViewHolder) msg.obj;
               if ("\u6536\u85cf".equals(msg.getData().getString("reason")))
               {
                       holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_hig);
                   holder.topic_iv_collect_count.setText(msg.getData().getString("newCollectCount"));
               } else {
                   Toast.makeText(inflater.getContext().getApplicationContext(), "\u5df2\u7ecf\u6536\u85cf\u6b64\u4e3b\u9898\uff01", Toast.LENGTH_SHORT).show();
               }
           }
           /**
            * 转发
            */
           if (msg.what == 1) {
               ViewHolder viewHolder = (ViewHolder) msg.obj;
               // notifyDataSetChanged rebuilds every row from its bean. The bean already holds the
               // new relay count, because the listener set it before posting, so rebuilt rows show
               // the same number.
               viewHolder.topic_iv_download_count.setText(String.valueOf(msg.getData().getInt("newRelayCount")));
               notifyDataSetChanged();
               Toast.makeText(context, "\u8f6c\u53d1\u6210\u529f", Toast.LENGTH_SHORT).show();

           }
       }
   };



   @Override
   public View getView(int i, View view, ViewGroup viewGroup) {

       // Read once per row and captured by the click handlers, so requests use the user who was
       // current when the row was built.
       final String username = SystemInit.getCurrentUsername();

       // Captured by the click handlers and passed as msg.obj, so each reply updates the views of
       // the row that was clicked.
       final ViewHolder holder = new ViewHolder();
       final UserTopicBean ut = getItem(i);
       // attachToRoot is false, so the list view adds the row itself.
       view = inflater.inflate(R.layout.item_room_topic, null, false);
       final String agreeUsernames = ut.getAgreeUsernames();
       final String collectUsernames = ut.getCollectUsernames();
       //点赞
       holder.topic_iv_heart_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_heart_panel);
       holder.topic_iv_collect_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_collect_panel);

       holder.topic_iv_heart_panel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The request runs off the calling thread. Views are touched only through messages
               // to handler.
               new Thread() {
                   public void run() {
                       JSONObject reqJson = new JSONObject();
                       reqJson.put("transcode", 3007);
                       reqJson.put("userName", username);
                       reqJson.put("utId", ut.getUtId());
                       JSONObject resultJson = RetrofitTools.dataTrans(reqJson.toJSONString());
                       // A result of 1 means success. Anything else becomes a what -1 message
                       // whose text is a fixed prefix followed by the server's reason.
                       if (resultJson.getInteger("result") == 1) {
                           Message message = handler.obtainMessage();
                           message.what = 2;
                           Bundle data = new Bundle();
                           data.putString("reason", resultJson.getString("reason"));
                           data.putString("newAgreeCount", resultJson.getString("newAgreeCount"));
                           data.putString("newAgreeNicknames", resultJson.getString("newAgreeNicknames"));
                           message.setData(data);
                           message.obj = holder;
                           handler.sendMessage(message);
                       } else {
                           Message message = new Message();
                           message.what = -1;
                           message.obj = "\u64cd\u4f5c\u5931\u8d25\uff0c"
                                   + resultJson.getString("reason");
                           handler.sendMessage(message);
                       }
                   }
               }.start();
           }
       });

       //收藏
       holder.topic_iv_collect_panel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               new Thread() {
                   public void run() {
                       JSONObject reqJson = new JSONObject();
                       // Same request shape as the like request but with its own transcode. A
                       // success produces what 3 and carries the new collect count.
                       reqJson.put("transcode", 3009);
                       reqJson.put("userName", username);
                       reqJson.put("utId", ut.getUtId());
                       JSONObject resultJson = RetrofitTools.dataTrans(reqJson.toJSONString());
                       if (resultJson.getInteger("result") == 1) {
                           Message message = handler.obtainMessage();
                           message.what = 3;
                           Bundle data = new Bundle();
                           data.putString("reason", resultJson.getString("reason"));
                           data.putString("newCollectCount", resultJson.getString("newCollectCount"));
                           message.setData(data);
                           message.obj = holder;
                           handler.sendMessage(message);
                       } else {
                           Message message = new Message();
                           message.what = -1;
                           message.obj = "\u64cd\u4f5c\u5931\u8d25\uff0c"
                                   + resultJson.getString("reason");
                           handler.sendMessage(message);
                       }
                   }
               }.start();
           }
       });

       holder.topic_iv_heart_count = (TextView) view.findViewById(R.id.topic_iv_heart_count); // 点赞数量
       // Concatenating with an empty string turns the count into text.
       holder.topic_iv_heart_count.setText(""+ut.getAgreeCount());
       holder.topic_iv_heart = (ImageView) view.findViewById(R.id.topic_iv_heart); //点赞图标
       holder.topic_iv_show_nicknames = (TextView) view.findViewById(R.id.topic_iv_show_nicknames); //点赞人昵称
       if(agreeUsernames != null) {
           // Username lists are ";"-terminated. Matching ";bob;" against ";" plus the list stops
           // "bob" from matching "bobby;" or "jimbob;".
           if ((";"+agreeUsernames).contains(";"+username+";")) {
               holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_hig);
           }
       }
       holder.topic_iv_show_nicknames.setText(ut.getAgreeNickNames());

       holder.topic_iv_collect_count = (TextView) view.findViewById(R.id.topic_iv_collect_count); // 收藏数量
       holder.topic_iv_collect_count.setText(""+ut.getCollectCount());
       holder.topic_iv_collect = (ImageView) view.findViewById(R.id.topic_iv_collect); //收藏图标
       if(collectUsernames != null) {
           // Uses the same ";"-terminated matching as the like list, applied to collectors.
           if ((";"+collectUsernames).contains(";"+username+";")) {
               holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_hig);
           }
       }

       //转发
       holder.topic_iv_download_count = (TextView) view.findViewById(R.id.topic_iv_download_count); // 转发数量
       holder.topic_iv_download_count.setText(""+ut.getRelayCount());

       //产品讨论 回复
       holder.topic_iv_download_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_download_panel);
       holder.topic_iv_download_panel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Set before the activity starts, so it is ready whenever the result arrives. It
               // returns true for every request code.
               activityResultListener = new PreferenceManager.OnActivityResultListener() {
                   public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                       if (requestCode == RELAY_REQUEST) {
                           // The result code itself is taken as the new relay count. For example,
                           // a resultCode of 7 stores 7 on the bean and posts 7, which the handler
                           // shows as "7".
                           ut.setRelayCount(resultCode);
                           Message message = handler.obtainMessage();
                           message.what = 1;
                           message.obj = holder;
                           Bundle bundle = new Bundle();
                           bundle.putInt("newRelayCount",resultCode);
                           message.setData(bundle);
                           handler.sendMessage(message);
                       }
                       return true;
                   }
               };

               // Passes the card id, the topic id, isRoomTopic set to 1 and the current username
               // to the reply screen.
               Intent intent = new Intent(context, ReplyTopicActivity.class);
               intent.putExtra("cid", ut.getCardId());
               intent.putExtra("utid", ut.getUtId());
               intent.putExtra("isRoomTopic", 1);
               intent.putExtra("username",username);
               context.startActivity(intent);
           }
       });

       holder.topic_iv_reply_count = (TextView) view.findViewById(R.id.topic_iv_reply_count); // 回复数量
       holder.topic_iv_reply_count.setText(""+ut.getCommentCount());
       holder.topic_tv_name = (TextView) view.findViewById(R.id.topic_tv_name);
       if (StringUtils.isNotEmpty(ut.getOwnerName())) {
           holder.topic_tv_name.setText(ut.getOwnerName());// 昵称
       }

       holder.topic_iv_avatar = (ImageView) view.findViewById(R.id.topic_iv_avatar);
       if (StringUtils.isNotEmpty(ut.getOwnerAvatar())) {
           // Both size arguments are 100, the same as for the card image.
           showTopicImage(holder.topic_iv_avatar, ut.getOwnerAvatar(), 100, 100);
       }

       holder.ll_room_topic_panel = (LinearLayout) view.findViewById(R.id.ll_room_topic_panel);
       // A topic flagged with 1 gets the gold-bar background. Other values keep the layout's
       // default.
       if(ut.getIsDepartment() == 1 ) {
           holder.ll_room_topic_panel.setBackgroundResource(R.drawable.radius_8_white_goldbar);
       }

       holder.topic_tv_time = (TextView) view.findViewById(R.id.topic_tv_time); // 发布时间
       if (ut.getShareTime() != null) {
           // The pattern gives a 24-hour time down to the seconds. A null share time leaves the
           // text as it is in the layout.
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           holder.topic_tv_time.setText(sdf.format(ut.getShareTime()));// 分享时间
       }
       holder.topic_rl_card_panel = (RelativeLayout) view.findViewById(R.id.topic_rl_card_panel);
       // With no card title the whole card preview is hidden, including any image.
       if (StringUtils.isEmpty(ut.getCardTitle())) {
           //没有卡片信息，则隐藏卡片布局
           holder.topic_rl_card_panel.setVisibility(View.GONE);
       } else {
           ImageView iv = (ImageView) holder.topic_rl_card_panel.findViewById(R.id.topic_card_img);
           if (StringUtils.isNotEmpty(ut.getCardImg())) {
               // The card image field may hold several URLs separated by ";". Only the first one
               // is shown, so "a.jpg;b.jpg" shows "a.jpg".
               String[] imgs = ut.getCardImg().split(";");
               iv.setVisibility(View.VISIBLE);
               showTopicImage(iv, imgs[0], 100, 100);
           } else {
               iv.setVisibility(View.GONE);
           }
           TextView tv = (TextView) holder.topic_rl_card_panel.findViewById(R.id.topic_tv_card_title);
           if (StringUtils.isNotEmpty(ut.getCardTitle())) {
               tv.setText(ut.getCardTitle());
           }
           tv = (TextView) holder.topic_rl_card_panel.findViewById(R.id.topic_tv_card_content);
           if (StringUtils.isNotEmpty(ut.getCardText())) {
               tv.setText(ut.getCardText());
           }
           holder.topic_rl_card_panel.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // The card id is sent as a string because of the concatenation with an empty
                   // string.
                   Intent intent = new Intent(inflater.getContext(), ShowCardTextActivity.class);
                   intent.putExtra("cardId", "" + ut.getCardId());
                   intent.putExtra("cardTitle", ut.getCardTitle());
                   inflater.getContext().startActivity(intent);
               }
           });
       }
       return view;
   }

   /**
    * 显示图片
    *
    * @param imageView
    * @param avatarUrl
    */
   private void showTopicImage(final ImageView imageView, final String avatarUrl,
                               final int reqHeight, final int reqWidth) {
       final String imageUrl = avatarUrl;
       // The tag is set before the empty check, so even an empty URL replaces any older tag and
       // stops a pending callback from writing to this view.
       imageView.setTag(imageUrl);
       if (imageUrl != null && !imageUrl.equals("")) {
           // Returns a bitmap when it can be shown at once. Otherwise the callback supplies it
           // later.
           Bitmap bitmap = imageLoader.loadImage(imageView, imageUrl, 2,
                   new ImageLoader.ImageDownloadedCallBack() {
                       @Override
                       public void onImageDownloaded(
                               ImageView imageView, Bitmap bitmap) {
                           // Reference comparison with the string stored as the tag. A view that
                           // has since been given a different URL is not overwritten.
                           if (imageView.getTag() == imageUrl) {
                               imageView.setImageBitmap(bitmap);
                           }
                       }
                   });
           if (bitmap != null) {
               imageView.setImageBitmap(bitmap);
           }
       }
   }

   public void setUtList(List<UserTopicBean> list) {
       // Replaces the list, not its contents, and redraws. A null list shows zero rows.
       this.list = list;
       notifyDataSetChanged();
   }

   public static PreferenceManager.OnActivityResultListener getResultListener() {
       // Returns null until some relay panel has been clicked in any instance.
       return activityResultListener;
   }
}
