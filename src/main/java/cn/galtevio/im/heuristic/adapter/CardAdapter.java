/*
 * Lists a user's cards as rows with a thumbnail, shortened title, creation time and summary. A tap
 * either opens the card's text or hands the card back to the calling Activity as a JSON result and
 * finishes it. A long press asks for confirmation and then sends a delete request (transcode 3091)
 * on a worker thread. On success the handler toasts the server's reason and reloads page 1 with 10
 * cards (transcode 3003). The reloaded list reaches the handler as a what=2 message and replaces
 * the adapter's list there. The list field is written only by setUtList and by that handler
 * message.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CardAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<UserCardBean> list;
    private ImageLoader imageLoader;
    /**
     * When true, a tap opens ShowCardTextActivity; when false, the adapter acts as a picker that
     * returns the tapped card.
     */
    private boolean isShowContent;
    /**
     * Only read when isShowContent is false; it picks result code 1 (true) or 3 (false).
     */
    private boolean isChat;
    Context context;

    public CardAdapter(Context context, List<UserCardBean> list,
                       boolean isShowContent, boolean isChat) {
        this.isShowContent = isShowContent;
        this.isChat = isChat;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        imageLoader = new ImageLoader(inflater.getContext());
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public UserCardBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder and a fresh inflation are made on every call, and the incoming
        // convertView is discarded, so no state from a recycled row carries over.
        final ViewHolder holder = new ViewHolder();
        final UserCardBean uc = getItem(position);
        convertView = inflater.inflate(R.layout.item_topic_card, null, false);
        holder.card_iv_card_img = (ImageView) convertView
                .findViewById(R.id.card_iv_card_img);
        // cardImg holds ';'-separated URLs and only the first is shown, e.g. "a.jpg;b.jpg" shows
        // a.jpg. With no image the view is GONE, so the row collapses.
        if (StringUtils.isNotEmpty(uc.getCardImg())) {
            showTopicImage(holder.card_iv_card_img, uc.getCardImg().split(";")[0],
                    100, 100);
            holder.card_iv_card_img.setVisibility(View.VISIBLE);
        } else {
            holder.card_iv_card_img.setVisibility(View.GONE);
        }
        holder.card_tv_card_title = (TextView) convertView
                .findViewById(R.id.card_tv_card_title);
        // An empty title leaves the layout's default text.
        if (StringUtils.isNotEmpty(uc.getCardTitle())) {
            String temp = uc.getCardTitle();
            // Titles over 20 characters keep the first 20 and gain six dots, e.g. a 25-character
            // title becomes 20 characters plus "......".
            if (temp.length() > 20)
                temp = temp.substring(0, 20) + "......";
            holder.card_tv_card_title.setText(temp);
        }
        holder.card_tv_card_time = (TextView) convertView
                .findViewById(R.id.card_tv_card_time);
        if (uc.getCreateTime() != null) {
            // Shown as year-month-day and 24-hour time with seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.card_tv_card_time.setText(sdf.format(uc.getCreateTime()));
        }
        holder.card_tv_card_content = (TextView) convertView
                .findViewById(R.id.card_tv_card_content);
        if (StringUtils.isNotEmpty(uc.getSmallText()))
            holder.card_tv_card_content.setText(uc.getSmallText());
        holder.card_rl_card_panel = (RelativeLayout) convertView
                .findViewById(R.id.card_rl_card_panel);
        holder.card_rl_card_panel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The viewer gets the card id as a String and the title as extras.
                if (isShowContent) {
                    intent.setClass(inflater.getContext(),
                            ShowCardTextActivity.class);
                    intent.putExtra("cardId", "" + uc.getCardId());
                    intent.putExtra("cardTitle", uc.getCardTitle());
                    inflater.getContext().startActivity(intent);
                } else {
                    if (isChat) {
                        // The whole bean is serialized to JSON under "result". The casts below
                        // need the inflater's context to be an Activity.
                        intent.putExtra("result", JSON.toJSONString(uc));
                        ((Activity) inflater.getContext()).setResult(1, intent);
                    } else {
                        intent.putExtra("result", JSON.toJSONString(uc));
                        ((Activity) inflater.getContext()).setResult(3, intent);
                    }
                    ((Activity) inflater.getContext()).finish();
                }
            }
        });

        holder.card_rl_card_panel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                new AlertDialog.Builder(context).setTitle("删除卡片").setMessage("确定删除卡片吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //执行删除操作
                                deleteCard("" + uc.getCardId(), SystemInit.getCurrentUsername());

                            }
                        }
                        ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create().show();

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Runs the delete off the main thread. Only a result of "1" posts a message, so a failed
     * delete gives no feedback and no reload.
     */
    private void deleteCard(final String cardId,final String username){
        new Thread() {
            @Override
            public void run() {
                JSONObject req = new JSONObject();
                req.put("transcode", 3091);
                req.put("cardId", cardId);
                req.put("username", username);
                // Blocking network call, which is why it runs inside this Thread.
                JSONObject result = RetrofitTools.dataTrans(req.toJSONString());
                Message msg = new Message();
                // An empty reply ends the thread without sending any message.
                if (StringUtils.isEmpty(result.toJSONString())) {
                    return;
                }
                if ("1".equals(result.getString("result"))) {
                    //删除成功
                    msg.what = 1;
                    msg.obj = result.getString("reason");
                    handler.sendMessage(msg);
                }
            }

        }.start();
    }

    /**
     * Tags the view with the URL before loading. The loader returns a cached bitmap at once (or
     * null) and may call back later. The callback only sets the bitmap if the view's tag still
     * holds this URL, so a view that has since been given another URL keeps its own image. The
     * width and height arguments are not read here.
     */
    private void showTopicImage(ImageView imgView, final String imgUrl,
                                int picWidth, int picHeight) {
        imgView.setTag(imgUrl);
        if (imgUrl != null && !imgUrl.equals("")) {
            Bitmap cacheimg = imageLoader.loadImage(imgView, imgUrl,
                    2,
                    new ImageLoader.ImageDownloadedCallBack() {
                        @Override
                        public void onImageDownloaded(ImageView imageView,
                                                      Bitmap imageBitmap) {
                            if (imageView.getTag() == imgUrl) {
                                imageView.setImageBitmap(imageBitmap);
                            }
                        }
                    });
            if (cacheimg != null) {
                imgView.setImageBitmap(cacheimg);
            }
        }
    }

    /**
     * Replaces the list and redraws. Call it on the main thread, as the handler does for reloads.
     */
    public void setUtList(List<UserCardBean> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView card_tv_card_time;
        TextView card_tv_card_title;
        TextView card_tv_card_content;
        ImageView card_iv_card_img;
        RelativeLayout card_rl_card_panel;

    }

    /**
     * Fetches the first 10 cards for the current user and delivers them to the handler as what=2.
     */
    private void reload() {
        //获取最新的卡片列表
        new Thread() {
            @Override
            public void run() {
                JSONObject req = new JSONObject();
                req.put("transcode", 3003);
                req.put("userName", SystemInit.getCurrentUsername());
                req.put("pageNo", 1);
                req.put("pageSize", 10);
                JSONObject result = RetrofitTools.dataTrans(req.toJSONString());
                Log.i("CardAdapter", "Reload Result:" + result);
                // Only a result of 1 replaces the list; any other reply leaves the current rows in
                // place.
                if (result.getInteger("result") == 1) {
                    Message msg = new Message();
                    List<UserCardBean> list = new ArrayList<>();
                    JSONArray dataList = result.getJSONArray("dataList");
                    for (int i = 0; i < dataList.size(); i++) {
                        JSONObject ucObj = dataList.getJSONObject(i);
                        // createTime arrives as a nested object with a millisecond "time" field.
                        // It is read out and removed before the bean conversion, then set back as
                        // a Date.
                        Long time = ucObj.getJSONObject("createTime").getLong("time");
                        ucObj.remove("createTime");
                        UserCardBean ucb = JSON.toJavaObject(ucObj, UserCardBean.class);
                        ucb.setCreateTime(new Date(time));
                        list.add(ucb);
                    }
                    msg.what = 2;

                    // The new list travels in the message and is swapped on the handler's thread,
                    // so the redraw for what=2 sees the new data.
                    msg.obj = list;//更新卡片
                    handler.sendMessage(msg);

                }
            }

        }.start();
    }

    /**
     * The no-argument Handler runs on the looper of the thread that built the adapter, so the
     * toasts and notifyDataSetChanged run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reload starts before the toast shows, and its what=2 reply arrives later as a
            // separate message.
            if (msg.what == 1) {
                //重新加载卡片
                reload();
                Toast.makeText(context, "" + msg.obj, Toast.LENGTH_LONG).show();
            }
            if (msg.what == 2) {
                CardAdapter.this.list = (List<UserCardBean>) msg.obj;
                notifyDataSetChanged();
            }
        }
    };
}
