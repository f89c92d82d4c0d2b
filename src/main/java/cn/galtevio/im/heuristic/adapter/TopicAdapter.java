/*
 * Renders a list of topic posts as rows and wires each row's like, collect, relay, comment,
 * delete, avatar, image and card actions. getView inflates and fully binds a row once per topic id
 * and keeps it in viewMap, evicting the oldest entry once more than ten are held, so later calls
 * for that topic return the cached view without rebinding. Server calls run on new background
 * threads through RetrofitTools.dataTrans; they update the UserTopicBean first and then post a
 * Message whose what code tells handler which part of the row to redraw, usually with the row's
 * ViewHolder in obj. The relay action works differently: it stores a static listener that other
 * code fetches with getResultListener and calls with the new relay count as the result code.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.bean.UserTopicComment;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.MyThemeActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ReplyTopicActivity;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;
import cn.galtevio.im.heuristic.app.widget.ExpandListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Only the two-argument constructor sets up the inflater, the loaders and the row cache; the
 * one-argument constructor stores just the context.
 */
public class TopicAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<UserTopicBean> list;
    /**
     * Request code the relay listener checks; for that request the listener treats the result code
     * itself as the new relay count rather than as a success flag.
     */
    public static final int RELAY_REQUEST = 5;
    /**
     * Static so that code without a reference to this adapter can reach it through
     * getResultListener; each relay tap replaces it, so only the listener for the most recently
     * tapped row is active.
     */
    private static PreferenceManager.OnActivityResultListener activityResultListener;
    private Context context;
    private ImageLoader imageLoader;
    private AvatarLoader avatarLoader;
    /**
     * Maps a topic's utId to its inflated and bound row view; getView returns a hit from here as
     * is, so later changes to that row come only from handler messages acting on its ViewHolder.
     */
    private Map<String, View> viewMap;
    /**
     * Records the order in which keys were put into viewMap, oldest first, so the oldest cached
     * row can be evicted; a key is appended only when it was absent from viewMap, so an evicted
     * topic that is shown again is appended again at the end.
     */
    private List<String> utIdList;

    /**
     * Keeps the caller's list object itself, so removing a deleted topic from it also changes the
     * list the caller holds.
     */
    public TopicAdapter(Context context, List<UserTopicBean> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        imageLoader = new ImageLoader(context);
        avatarLoader = new AvatarLoader(context);
        viewMap = new HashMap<>();
        utIdList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // A null list, as left by the one-argument constructor until setUtList is called, yields
        // zero rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a topic is removed the later topics take over the
        // ids of the earlier ones.
        return position;
    }

    @Override
    public UserTopicBean getItem(int position) {
        // Relies on the ListView passing a position below getCount; there is no bounds check here.
        return list.get(position);
    }

    /**
     * A Handler built with no Looper argument runs handleMessage on the thread that constructed
     * the adapter; the background threads below only touch views through it. Each what code
     * selects one update, and all codes except -1 and 0 expect the row's ViewHolder in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Like result: the bean was already updated on the worker thread, so this only
            // repaints the heart, count and liker names for that row.
            if (msg.what == 2) {
                ViewHolder holder = (ViewHolder) msg.obj;
                // The server's reason decides the icon: the exact string "点赞" means the tap added
                // a like, so the heart is highlighted; any other reason shows the plain heart.
                if ("点赞".equals(msg.getData().getString("reason"))) {
                    holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_hig);
                } else {
                    holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_nor);
                }
                holder.topic_iv_heart_count.setText(msg.getData().getString("newAgreeCount"));
                // An empty or null name list hides the whole liker row and clears its text, so a
                // stale name list from an earlier like does not remain visible.
                if (StringUtils.isEmpty(msg.getData().getString("newAgreeNicknames"))) {
                    holder.topic_ll_agree_nicknames.setVisibility(View.GONE);
                    holder.topic_iv_show_nicknames.setText("");
                } else {
                    holder.topic_ll_agree_nicknames.setVisibility(View.VISIBLE);
                    holder.topic_iv_img_nicknames.setVisibility(View.VISIBLE);
                    holder.topic_iv_show_nicknames.setText(msg.getData().getString("newAgreeNicknames"));
                }
            }
            // Collect result: the icon and count change only when the reason is exactly "收藏"; any
            // other reason leaves them as they were and only shows a toast.
            if (msg.what == 3) {
                ViewHolder holder = (ViewHolder) msg.obj;
                if ("收藏".equals(msg.getData().getString("reason"))) {
                    holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_hig);
                    holder.topic_iv_collect_count.setText(msg.getData().getString("newCollectCount"));
                } else {
                    Toast.makeText(context, "您已经收藏此主题！", Toast.LENGTH_LONG).show();
                }
            }
            // Uncollect result: the icon is reset and the count replaced from the server's value,
            // with no check of the reason.
            if (msg.what == 4) {
                ViewHolder holder = (ViewHolder) msg.obj;
                holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_nor);
                holder.topic_iv_collect_count.setText(msg.getData().getString("newCollectCount"));
                Toast.makeText(context, "取消收藏成功！", Toast.LENGTH_LONG).show();
            }
            // New comment list after a send: the list view gets a fresh adapter and both the typed
            // text and the reply hint are cleared, which also clears the reply target through
            // initCommentListview.
            if (msg.what == 5) {
                ViewHolder holder = (ViewHolder) msg.obj;
                @SuppressWarnings("unchecked")
                ArrayList<UserTopicComment> comments = (ArrayList<UserTopicComment>) msg.getData().getSerializable("comments");
                initCommentListview(holder, comments);
                holder.et_topic_comment.setHint("");
                holder.et_topic_comment.setText("");
            }
            // Sent by the text watcher after each edit; the send button is enabled only for text
            // that is not blank, so "  " keeps it grey and disabled while " a" enables it.
            if (msg.what == 6) {
                ViewHolder holder = (ViewHolder) msg.obj;
                if (StringUtils.isNotBlank(msg.getData().getString("comment"))) {
                    holder.iv_comment_send.setEnabled(true);
                    holder.iv_comment_send.setBackgroundResource(R.drawable.radius_3_gold_whitebar);
                } else {
                    holder.iv_comment_send.setEnabled(false);
                    holder.iv_comment_send.setBackgroundResource(R.drawable.radius_3_gray_whitebar);
                }
            }
            // Failure toast; concatenating with "" turns a null obj into the text "null" instead
            // of throwing.
            if (msg.what == -1) {
                Toast.makeText(context, msg.obj + "", Toast.LENGTH_LONG).show();
            }
            // Delete finished: the removal posted just before this message has already run, so the
            // refresh drops the topic from the list.
            if (msg.what == 0) {
                Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
            // Relay result: the count text comes from the int in the bundle, then the list is
            // refreshed and a toast confirms.
            if (msg.what == 1) {
                ViewHolder holder = (ViewHolder) msg.obj;
                holder.topic_iv_download_count.setText(String.valueOf(msg.getData().getInt("newRelayCount")));
                notifyDataSetChanged();
                Toast.makeText(context, "转发成功", Toast.LENGTH_SHORT).show();

            }
        }
    };

    /**
     * 每一个主题的自定义控件
     */
    private static class ViewHolder implements Serializable {
        RelativeLayout topic_iv_heart_panel;//点赞控件
        /**
         * Badge shown when the topic's getIsKol is 1, but hidden whenever getIsIA is 1.
         */
        ImageView topic_iv_kol;
        /**
         * Badge shown only when getIsIA is 1; it takes precedence over topic_iv_kol.
         */
        ImageView topic_iv_ia;
        TextView topic_iv_heart_count;//多少人点赞
        ImageView topic_iv_heart;//点赞图片
        LinearLayout topic_ll_agree_nicknames;//{我}等多少人赞过
        /**
         * Shown together with topic_ll_agree_nicknames whenever there are liker names.
         */
        ImageView topic_iv_img_nicknames;
        TextView topic_iv_show_nicknames;
        RelativeLayout topic_iv_collect_panel;//收藏控件
        TextView topic_iv_collect_count;//多少人收藏
        ImageView topic_iv_collect;
        TextView topic_iv_download_count;//转发数量
        RelativeLayout topic_iv_download_panel;//转发控件
        RelativeLayout topic_iv_comment_panel;//评论控件
        LinearLayout topic_ll_img;//图片内容
        TextView topic_tv_name;//发帖人姓名
        ImageView topic_iv_avatar;//发帖人头像
        TextView topic_iv_text;//主题文字内容
        RelativeLayout topic_rl_card_panel;//连接
        TextView topic_tv_time;//发帖时间
        ImageView iv_department_topic_scan;//扫描加入部门，创建的主题

        LinearLayout topic_ll_comment_label;//隐藏评论布局
        /**
         * Shared by plain comments and replies; the hint shows who a reply goes to.
         */
        EditText et_topic_comment;
        /**
         * Enabled and coloured gold only while the comment text is not blank.
         */
        Button iv_comment_send;
        Button iv_comment_nosend;

        TextView topic_iv_comment_count;//多少人评论
        ExpandListView lv_topic_commentList;//评论列表
        Button bt_delete_topic;//删除主题按钮
        /**
         * User a sent comment is addressed to; empty means a comment on the topic itself. Tapping
         * a comment sets it and initCommentListview resets it to empty.
         */
        String toUsername = "";
        /**
         * Used only to build the reply hint shown in the comment box.
         */
        String toUserNickName = "";
    }

    /**
     * Leaves list, inflater, loaders and both cache collections null; getCount reports zero until
     * setUtList supplies a list.
     */
    public TopicAdapter(Context context) {
        this.context = context;
    }

    /**
     * Ignores convertView and caches by topic id instead, so each topic keeps one dedicated view
     * while it stays in viewMap.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The current user's name is captured once per bind and used both in every request sent
        // from this row and in the membership checks that choose the highlighted icons.
        String username = SystemInit.getCurrentUsername();
        final UserTopicBean ut = getItem(position);
        View view;
        final ViewHolder holder;
        // Cache hit: none of the binding below runs again, so the returned view shows whatever
        // state its handlers last left on it.
        if (viewMap.get(ut.getUtId()) != null) {
            view = viewMap.get(ut.getUtId());
            return view;
        } else {
            // Cache miss: the row is inflated and its holder filled before any listener below
            // refers to the holder's views.
            view = inflater.inflate(R.layout.item_topic, parent, false);
            holder = new ViewHolder();
            //主题对象绑定面板
            initHolder(holder, view);
            view.setTag(holder);
            viewMap.put(ut.getUtId(), view);
            utIdList.add(ut.getUtId());
            // Keeps at most ten rows: when an eleventh distinct topic is bound, the first utId in
            // utIdList is removed from both collections, and that topic is inflated again the next
            // time it is shown.
            if (viewMap.size() > 10) {
                viewMap.remove(utIdList.get(0));
                utIdList.remove(0);
            }
            // A snapshot taken at bind time; the like icon below is chosen from it, not from later
            // bean updates.
            final String agreeUsernames = ut.getAgreeUsernames();
            // Like tap: the server decides whether this adds or removes the like, and its reply
            // drives message 2.
            holder.topic_iv_heart_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Network work runs on a new thread per tap, so rapid taps can send several
                    // requests whose replies arrive in any order.
                    new Thread() {
                        @Override
                        public void run() {
                            JSONObject data = new JSONObject();
                            data.put("transcode", 3007);
                            data.put("userName", username);
                            data.put("utId", ut.getUtId());
                            JSONObject result = RetrofitTools.dataTrans(data.toJSONString());
                            // A result of 1 counts as success; the counts arrive as strings, so
                            // the agree count is parsed to store it in the bean while the text
                            // form goes to the handler.
                            if (result.getInteger("result") == 1) {
                                ut.setAgreeCount(Integer.parseInt(result.getString("newAgreeCount")));
                                ut.setAgreeNickNames(result.getString("newAgreeNicknames"));
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                Bundle data1 = new Bundle();
                                data1.putString("reason", result.getString("reason"));
                                data1.putString("newAgreeCount", result.getString("newAgreeCount"));
                                data1.putString("newAgreeNicknames", result.getString("newAgreeNicknames"));
                                msg.setData(data1);
                                msg.obj = holder;
                                handler.sendMessage(msg);
                            } else {
                                // Failure carries only a text in obj, no holder; the handler shows
                                // it with the server's reason appended.
                                Message msg_failed = new Message();
                                msg_failed.what = -1;
                                msg_failed.obj = "操作失败，" + result.getString("reason");
                                handler.sendMessage(msg_failed);
                            }
                        }
                    }.start();
                }
            });
            //收藏事件
            holder.topic_iv_collect_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new Thread() {
                        @Override
                        public void run() {
                            JSONObject data = new JSONObject();
                            // Username lists are stored with a ";" after each name, so
                            // ";alice;bob;" contains ";bob;" but not ";ob;". If the current user is already listed,
                            // the tap sends uncollect (3019); otherwise it sends collect (3009).
                            if (ut.getCollectUsernames() != null && (";" + ut.getCollectUsernames()).contains(";" + username + ";")) {
                                data.put("transcode", 3019);
                                data.put("userName", username);
                                data.put("utId", ut.getUtId());
                                JSONObject result = RetrofitTools.dataTrans(data.toJSONString());
                                if (result.getInteger("result") == 1) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 4;
                                    // The bean is updated before the message is sent, so the next
                                    // membership check on this topic sees the server's new
                                    // collector list.
                                    ut.setCollectCount(Integer.parseInt(result.getString("newCollectCount")));
                                    ut.setCollectUsernames(result.getString("newCollectUsernames"));
                                    Bundle data1 = new Bundle();
                                    data1.putString("newCollectCount", result.getString("newCollectCount"));
                                    data1.putInt("index", position);
                                    data1.putSerializable("bean", ut);
                                    msg.setData(data1);
                                    msg.obj = holder;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg_failed = new Message();
                                    msg_failed.what = -1;
                                    msg_failed.obj = "操作失败，" + result.getString("reason");
                                    handler.sendMessage(msg_failed);
                                }
                            } else {
                                data.put("transcode", 3009);
                                data.put("userName", username);
                                data.put("utId", ut.getUtId());
                                JSONObject result = RetrofitTools.dataTrans(data.toJSONString());
                                if (result.getInteger("result") == 1) {
                                    // Same order as the uncollect branch: bean first, then message
                                    // 3 repaints the row.
                                    ut.setCollectCount(Integer.parseInt(result.getString("newCollectCount")));
                                    ut.setCollectUsernames(result.getString("newCollectUsernames"));
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    Bundle data1 = new Bundle();
                                    data1.putString("reason", result.getString("reason"));
                                    data1.putString("newCollectCount", result.getString("newCollectCount"));
                                    data1.putInt("index", position);
                                    data1.putSerializable("bean", ut);
                                    msg.setData(data1);
                                    msg.obj = holder;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg_failed = new Message();
                                    msg_failed.what = -1;
                                    msg_failed.obj = "操作失败，" + result.getString("reason");
                                    handler.sendMessage(msg_failed);
                                }
                            }
                        }
                    }.start();
                }
            });

            // Visibility is set in both branches because the layout's initial state for these
            // badges is not assumed.
            if (1 == ut.getIsKol()) {
                holder.topic_iv_kol.setVisibility(View.VISIBLE);
            } else {
                holder.topic_iv_kol.setVisibility(View.GONE);
            }
            // Runs after the KOL check so that a topic with both flags set to 1 ends up showing
            // only the IA badge.
            if (1 == ut.getIsIA()) {
                holder.topic_iv_kol.setVisibility(View.GONE);
                holder.topic_iv_ia.setVisibility(View.VISIBLE);
            } else {
                holder.topic_iv_ia.setVisibility(View.GONE);
            }

            // Prefixing with "" turns the int count into text.
            holder.topic_iv_heart_count.setText("" + ut.getAgreeCount());
            // Same ";name;" membership test as for collectors: with agreeUsernames "alice;bob;"
            // and username "bob", ";alice;bob;" contains ";bob;", so the heart is highlighted.
            if (agreeUsernames != null && (";" + agreeUsernames).contains(";" + username + ";")) {
                holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_hig);
            } else {
                holder.topic_iv_heart.setBackgroundResource(R.drawable.heart_nor);
            }
            // Blank names, including whitespace only, hide the liker row at bind time.
            if (StringUtils.isBlank(ut.getAgreeNickNames())) {
                holder.topic_ll_agree_nicknames.setVisibility(View.GONE);
                holder.topic_iv_show_nicknames.setText("");
            } else {
                holder.topic_ll_agree_nicknames.setVisibility(View.VISIBLE);
                holder.topic_iv_img_nicknames.setVisibility(View.VISIBLE);
                holder.topic_iv_show_nicknames.setText(ut.getAgreeNickNames());
            }

            holder.topic_iv_collect_count.setText("" + ut.getCollectCount());
            // Collect icon is highlighted only when the current user appears in the collector list
            // at bind time.
            if (ut.getCollectUsernames() != null && (";" + ut.getCollectUsernames()).contains(";" + username + ";")) {
                holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_hig);
            } else {
                holder.topic_iv_collect.setBackgroundResource(R.drawable.collect_nor);
            }
            holder.topic_iv_download_count.setText("" + ut.getRelayCount());
            // Without a card id the relay panel is INVISIBLE rather than GONE, so it still
            // occupies its space in the row.
            if (StringUtils.isNotEmpty(ut.getCardId())) {
                holder.topic_iv_download_panel.setVisibility(View.VISIBLE);
            } else {
                holder.topic_iv_download_panel.setVisibility(View.INVISIBLE);
            }

            // Relay tap: the listener must be stored before ReplyTopicActivity starts, because the
            // relay count comes back only when something calls this listener with RELAY_REQUEST.
            holder.topic_iv_download_panel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activityResultListener = new PreferenceManager.OnActivityResultListener() {

                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                            // The result code is taken as the new relay count: a result code of 7
                            // sets the bean's relay count to 7 and message 1 shows "7".
                            if (requestCode == RELAY_REQUEST) {
                                ut.setRelayCount(resultCode);
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.obj = holder;
                                Bundle data1 = new Bundle();
                                data1.putInt("newRelayCount", resultCode);
                                msg.setData(data1);
                                handler.sendMessage(msg);
                            }
                            // Returns true whatever the request code, including codes it ignored.
                            return true;
                        }
                    };
                    // The activity gets the card id, topic id and current user; it is started with
                    // startActivity, so its result reaches this row only through
                    // getResultListener.
                    Intent intent = new Intent(context, ReplyTopicActivity.class);
                    intent.putExtra("cid", ut.getCardId());
                    intent.putExtra("utid", ut.getUtId());
                    intent.putExtra("username", username);
                    context.startActivity(intent);
                }
            });
            // The comment list is shown only when the topic has at least one comment; otherwise it
            // is GONE until a send succeeds.
            if (ut.getComments() != null && !ut.getComments().isEmpty()) {
                List<UserTopicComment> list1 = ut.getComments();
                initCommentListview(holder, list1);
            } else {
                holder.lv_topic_commentList.setVisibility(View.GONE);
            }
            // Only afterTextChanged does work; it routes the send button update through the
            // handler as message 6.
            holder.et_topic_comment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    Message msg = new Message();
                    msg.what = 6;
                    Bundle data1 = new Bundle();
                    // The Editable is turned into plain text here so the bundle carries a String.
                    data1.putString("comment", "" + s);
                    msg.setData(data1);
                    msg.obj = holder;
                    handler.sendMessage(msg);
                }
            });
            // Send tap hides the input panel at once, before the server answers; the typed text
            // stays until message 5 clears it on success.
            holder.iv_comment_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.topic_ll_comment_label.setVisibility(View.GONE);
                    new Thread() {
                        @Override
                        public void run() {
                            JSONObject data = new JSONObject();
                            data.put("transcode", 3011);
                            data.put("fromUser", username);
                            // Empty toUsername sends a comment on the topic; a name set by tapping
                            // a comment sends a reply to that user.
                            data.put("toUser", holder.toUsername);
                            data.put("utid", ut.getUtId());
                            // The comment text is read from the EditText on the worker thread when
                            // the request is built, not when the button was tapped.
                            data.put("comment", holder.et_topic_comment.getText() + "");
                            JSONObject result = RetrofitTools.dataTrans(data.toJSONString());
                            if (result.getInteger("result") == 1) {
                                ut.setCommentCount(Integer.parseInt(result.getString("newCommentCount")));
                                Message msg = handler.obtainMessage();
                                msg.what = 5;
                                Bundle bundle = new Bundle();
                                bundle.putString("newCommentCount", result.getString("newCommentCount"));
                                // The server returns the full comment list, so the bean's comments
                                // are replaced wholesale instead of the new comment being
                                // appended.
                                ArrayList<UserTopicComment> list = new ArrayList<UserTopicComment>();
                                JSONArray comments = result.getJSONArray("commentList");
                                for (int i = 0; i < comments.size(); i++) {
                                    // Each JSON entry is mapped to UserTopicComment by fastjson's
                                    // field binding.
                                    UserTopicComment model = JSON.toJavaObject(comments.getJSONObject(i),
                                            UserTopicComment.class);
                                    list.add(model);
                                }

                                ut.setComments(list);
                                bundle.putSerializable("comments", list);
                                msg.setData(bundle);
                                msg.obj = holder;
                                handler.sendMessage(msg);
                            } else {
                                Message msg_failed = new Message();
                                msg_failed.what = -1;
                                msg_failed.obj = "操作失败，" + result.getString("reason");
                                handler.sendMessage(msg_failed);
                            }
                        }
                    }.start();
                }
            });

            // Cancel hides the input panel and clears the reply hint but keeps the typed text and
            // the current reply target.
            holder.iv_comment_nosend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.et_topic_comment.setHint("");
                    holder.topic_ll_comment_label.setVisibility(View.GONE);
                }
            });

            // 评论事件
            holder.topic_iv_comment_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the panel for a comment on the topic; toUsername is not reset here, so
                    // it keeps any reply target chosen earlier.
                    holder.topic_ll_comment_label.setVisibility(View.VISIBLE);
                    // 点击后立即获得焦点
                    holder.et_topic_comment.setFocusable(true);
                    holder.et_topic_comment.setFocusableInTouchMode(true);
                    holder.et_topic_comment.requestFocus();
                    holder.et_topic_comment.findFocus();
                }
            });

            // The delete button is shown only when the current user is the topic's author.
            if (username.equals(ut.getUserName())) {
                holder.bt_delete_topic.setVisibility(View.VISIBLE);
            } else {
                holder.bt_delete_topic.setVisibility(View.GONE);
            }
            holder.bt_delete_topic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion asks for confirmation first; only the positive button sends the
                    // request.
                    new AlertDialog.Builder(context).setTitle("删除主题")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    new Thread() {
                                        @Override
                                        public void run() {
                                            JSONObject data = new JSONObject();
                                            // The delete request carries only the topic id, not
                                            // the user name.
                                            data.put("transcode", 3013);
                                            data.put("utid", ut.getUtId());
                                            JSONObject result = RetrofitTools.dataTrans(data.toJSONString());
                                            if (result.getInteger("result") == 1) {
                                                // The topic is removed from the shared list on the
                                                // handler's thread, just before message 0 redraws it.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        list.remove(ut);
                                                    }
                                                });
                                                // Sent after the removal runnable on the same
                                                // handler, so the runnable runs before message 0
                                                // refreshes the list.
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                msg.obj = result.getString("reason");
                                                handler.sendMessage(msg);
                                            } else {
                                                // Unlike the other failures, this text does not
                                                // include the server's reason.
                                                Message msg_failed = new Message();
                                                msg_failed.what = -1;
                                                msg_failed.obj = "操作失败";
                                                handler.sendMessage(msg_failed);
                                            }
                                        }
                                    }.start();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show().show();
                }
            });
            //判断名字显示
            if (StringUtils.isNotEmpty(ut.getOwnerName())) {
                // A null or empty owner name clears the text instead of leaving it unset.
                holder.topic_tv_name.setText(ut.getOwnerName());
            } else {
                holder.topic_tv_name.setText("");
            }
            //加载头像图片
            if (StringUtils.isNotEmpty(ut.getOwnerAvatar())) {
                // showAvatarImage tags the view with its URL, so the load is skipped when the view
                // already shows this URL.
                if (!ut.getOwnerAvatar().equals(holder.topic_iv_avatar.getTag())) {
                    showAvatarImage(holder.topic_iv_avatar, ut.getOwnerAvatar());
                }
            } else {
                holder.topic_iv_avatar.setImageResource(R.drawable.default_useravatar);
            }
            // Avatar tap opens the author's page with the topic's user name.
            holder.topic_iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MyThemeActivity.class);
                    intent.putExtra("username", ut.getUserName());
                    context.startActivity(intent);
                }
            });
            // A department flag of 0 leaves the icon's space (INVISIBLE); any other value shows
            // it.
            if (ut.getIsDepartment() == 0) {
                holder.iv_department_topic_scan.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_department_topic_scan.setVisibility(View.VISIBLE);
            }
            if (ut.getShareTime() != null) {
                // A new formatter per bind, used only on this thread; times show as e.g.
                // "2000-01-02 13:05:09".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                holder.topic_tv_time.setText(format.format(ut.getShareTime()));
            } else {
                // With no share time a fixed all-zero text is shown in the same shape as a
                // formatted time.
                holder.topic_tv_time.setText("0000-00-00 00:00:00");
            }

            //加载所有单独的图片
            if (StringUtils.isNotEmpty(ut.getImgUrls())) {
                // The URL string is split on ";" and laid out in rows of three by showImgs.
                showImgs(holder.topic_ll_img, ut.getImgUrls());
            } else {
                // The tag is cleared along with the children so no URL is associated with the
                // empty container.
                holder.topic_ll_img.removeAllViews();
                holder.topic_ll_img.setTag(null);
            }
            //加载单独文字
            if (StringUtils.isNotEmpty(ut.getText())) {
                // Text is set only when present; empty text hides the view.
                holder.topic_iv_text.setText(ut.getText());
            } else {
                holder.topic_iv_text.setVisibility(View.GONE);
            }
            // The card panel is shown only for topics with a card title.
            if (StringUtils.isEmpty(ut.getCardTitle())) {
                holder.topic_rl_card_panel.setVisibility(View.GONE);
            } else {
                ImageView imageView = (ImageView) holder.topic_rl_card_panel.findViewById(R.id.topic_card_img);
                if (StringUtils.isNotEmpty(ut.getCardImg())) {
                    // Only the first of the ";"-separated card images is shown: "a.jpg;b.jpg"
                    // loads "a.jpg" at 100 by 100.
                    String[] imgs = ut.getCardImg().split(";");
                    String url_1 = imgs[0];
                    // The tag check skips reloading when the image view is already tagged with
                    // this URL.
                    if (!url_1.equals(imageView.getTag())) {
                        imageView.setVisibility(View.VISIBLE);
                        showTopicImage(imageView, url_1, 100, 100);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }

                TextView tv_title = (TextView) holder.topic_rl_card_panel.findViewById(R.id.topic_tv_card_title);
                if (StringUtils.isNotEmpty(ut.getCardTitle())) {
                    tv_title.setText(ut.getCardTitle());
                }

                TextView tv_text = (TextView) holder.topic_rl_card_panel.findViewById(R.id.topic_tv_card_content);
                // Empty card text leaves the layout's own text in place.
                if (StringUtils.isNotEmpty(ut.getCardText())) {
                    tv_text.setText(ut.getCardText());
                }
                // Card tap passes the card id as a string; prefixing with "" makes a null id
                // arrive as the text "null".
                holder.topic_rl_card_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ShowCardTextActivity.class);
                        intent.putExtra("cardId", "" + ut.getCardId());
                        intent.putExtra("cardTitle", ut.getCardTitle());
                        context.startActivity(intent);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Looks up every child view the row uses; getView calls it before attaching listeners, which
     * all read these fields. topic_iv_kol is bound to the view with id topic_iv_k.
     */
    private void initHolder(ViewHolder holder, View view) {
        holder.topic_iv_heart_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_heart_panel);
        holder.topic_iv_collect_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_collect_panel);
        holder.topic_iv_kol = (ImageView) view.findViewById(R.id.topic_iv_k);
        holder.topic_iv_ia = (ImageView) view.findViewById(R.id.topic_iv_ia);
        holder.topic_iv_heart_count = (TextView) view.findViewById(R.id.topic_iv_heart_count);
        holder.topic_iv_heart = (ImageView) view.findViewById(R.id.topic_iv_heart);
        holder.topic_ll_agree_nicknames = (LinearLayout) view.findViewById(R.id.topic_ll_agree_nicknames);
        holder.topic_iv_img_nicknames = (ImageView) view.findViewById(R.id.topic_iv_img_nicknames);
        holder.topic_iv_show_nicknames = (TextView) view.findViewById(R.id.topic_iv_show_nicknames);
        holder.topic_iv_collect_count = (TextView) view.findViewById(R.id.topic_iv_collect_count);
        holder.topic_iv_collect = (ImageView) view.findViewById(R.id.topic_iv_collect);
        holder.topic_iv_download_count = (TextView) view.findViewById(R.id.topic_iv_download_count);
        holder.topic_iv_download_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_download_panel);
        holder.topic_iv_comment_panel = (RelativeLayout) view.findViewById(R.id.topic_iv_comment_panel);
        holder.topic_ll_comment_label = (LinearLayout) view.findViewById(R.id.topic_ll_comment_label);
        holder.et_topic_comment = (EditText) view.findViewById(R.id.et_topic_comment);
        holder.iv_comment_send = (Button) view.findViewById(R.id.iv_comment_send);
        holder.iv_comment_nosend = (Button) view.findViewById(R.id.iv_comment_nosend);
        holder.topic_iv_comment_count = (TextView) view.findViewById(R.id.topic_iv_comment_count);
        holder.lv_topic_commentList = (ExpandListView) view.findViewById(R.id.lv_topic_commentList);
        holder.bt_delete_topic = (Button) view.findViewById(R.id.bt_delete_topic);
        holder.topic_tv_name = (TextView) view.findViewById(R.id.topic_tv_name);
        holder.topic_iv_avatar = (ImageView) view.findViewById(R.id.topic_iv_avatar);
        holder.iv_department_topic_scan = (ImageView) view.findViewById(R.id.iv_department_topic_scan);
        holder.topic_tv_time = (TextView) view.findViewById(R.id.topic_tv_time);
        holder.topic_ll_img = (LinearLayout) view.findViewById(R.id.topic_ll_img);
        holder.topic_iv_text = (TextView) view.findViewById(R.id.topic_iv_text);
        holder.topic_rl_card_panel = (RelativeLayout) view.findViewById(R.id.topic_rl_card_panel);
    }

    /**
     * Rebuilds the comment list for one row; called at bind time when comments exist and by
     * message 5 after a send. list1 must not be null because its size is read.
     */
    private void initCommentListview(ViewHolder holder, List<UserTopicComment> list1) {
        holder.lv_topic_commentList.setVisibility(View.VISIBLE);
        // A new CommentAdapter is built on each call instead of updating the old one, so the list
        // always reflects list1 exactly.
        CommentAdapter adapter = new CommentAdapter(context, list1);
        holder.lv_topic_commentList.setAdapter(adapter);
        notifyDataSetChanged();
        // The shown comment count is the length of list1, not the server's newCommentCount.
        holder.topic_iv_comment_count.setText("" + list1.size());
        // Resets the reply target, so the next send is a comment on the topic unless a comment is
        // tapped again.
        holder.toUsername = "";

        // Same enable rule as message 6 but with isNotEmpty, so text of only spaces enables the
        // button here.
        if (StringUtils.isNotEmpty("" + holder.et_topic_comment.getText())) {
            holder.iv_comment_send.setEnabled(true);
            holder.iv_comment_send.setBackgroundResource(R.drawable.radius_3_gold_whitebar);
        } else {
            holder.iv_comment_send.setEnabled(false);
            holder.iv_comment_send.setBackgroundResource(R.drawable.radius_3_gray_whitebar);
        }
        holder.lv_topic_commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes into list1 captured at this call, so a later rebuild
                // with a new list installs a new listener with the new list.
                UserTopicComment comment = list1.get(position);
                holder.toUsername = comment.getFromUser();
                holder.toUserNickName = comment.getFromNickname();

                // The hint names the reply target, for example "回复Bob:" after tapping a comment
                // from the nickname Bob.
                holder.et_topic_comment.setHint("回复" + holder.toUserNickName + ":");
                holder.topic_ll_comment_label.setVisibility(View.VISIBLE);

                // 点击后立即获得焦点
                holder.et_topic_comment.setFocusable(true);
                holder.et_topic_comment.setFocusableInTouchMode(true);
                holder.et_topic_comment.requestFocus();
                holder.et_topic_comment.findFocus();
            }
        });


    }

    /**
     * 下载显示图片
     * @param topic_ll_img  容器布局
     * @param imgUrls 图片URL列表，以分号分隔
     */
    private void showImgs(LinearLayout topic_ll_img, String imgUrls) {
        // Splits the URLs on ";" and fills horizontal rows of up to three images: five URLs give a
        // row of three and a row of two.
        String[] urls = imgUrls.split(";");
        // Old images are removed first, so calling this again replaces the layout instead of
        // appending to it.
        topic_ll_img.removeAllViews();
        boolean multiple = urls.length > 1;
        for (String url : urls) {
            LinearLayout lastLL = null;
            // The first URL always creates the first row; LinearLayout defaults to horizontal, so
            // its orientation is not set.
            if (topic_ll_img.getChildCount() == 0) {
                lastLL = new LinearLayout(context);
                topic_ll_img.addView(lastLL);
            } else {
                lastLL = (LinearLayout) topic_ll_img.getChildAt(topic_ll_img.getChildCount() - 1);
            }

            // A row that already holds three images gets a new row after it; the fourth URL starts
            // the second row.
            if (lastLL.getChildCount() >= 3) {
                lastLL = new LinearLayout(context);
                lastLL.setOrientation(LinearLayout.HORIZONTAL);
                topic_ll_img.addView(lastLL);
            }

            lastLL.addView(getImageView(topic_ll_img, url, multiple));
        }
    }

    /**
     * 获取一个图片容器
     * @param topic_ll_img
     * @param url 图片URL
     * @param multiple 是否有多张图
     * @return ImageView控件
     */
    private ImageView getImageView(LinearLayout topic_ll_img, final String url, final boolean multiple) {
        // Each image gets a fixed 200 by 200 pixel box with 10 pixel right, top and bottom
        // margins; the zero sizes passed to the constructor are overwritten.
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.rightMargin = 10;
        params.leftMargin = 0;
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.width = 200;
        params.height = 200;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Loads the URL into the new view; showTopicImage tags the view with the URL first.
        showTopicImage(imageView, url, params.width, params.height);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an image opens the full-size viewer for that URL with download enabled
                // and method "0".
                Intent intent = new Intent(context, ShowBigImageActivity.class);
                intent.putExtra("method", "0");
                intent.putExtra("imgUrl", url);
                intent.putExtra("isDownloadImg", true);
                context.startActivity(intent);
            }
        });
        return imageView;
    }

    private void showAvatarImage(ImageView imageView, final String imgUrl) {
        // The tag is set before any early return, so even a null or empty URL becomes the view's
        // current tag and cancels the display of earlier loads.
        imageView.setTag(imgUrl);
        // Nothing is loaded for a null or empty URL, and the view keeps whatever image it had.
        if (null == imgUrl || imgUrl.equals("")) {
            return;
        }
        // A non-null return is shown at once; the callback sets a bitmap only if the view's tag is
        // still this same URL object, so a view re-tagged with another URL ignores the late
        // result.
        Bitmap bitmap = avatarLoader.loadImage(imageView, imgUrl, new AvatarLoader.ImageDownloadedCallBack() {

            @Override
            public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                if (imageView.getTag() == imgUrl) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces the list reference and redraws; viewMap is not cleared, so a topic whose utId is
     * still cached keeps its earlier bound view.
     */
    public void setUtList(List<UserTopicBean> userTopicList) {
        this.list = userTopicList;
        notifyDataSetChanged();
    }

    private void showTopicImage(final ImageView imageView, final String imgUrl, final int width, final int height) {
        // Same tag-then-load order as showAvatarImage, so late downloads for a URL the view no
        // longer shows are dropped.
        imageView.setTag(imgUrl);
        if (null == imgUrl || imgUrl.equals("")) {
            return;
        }
        // The requested width and height are not passed to the loader here; the 2 is passed
        // through unchanged.
        Bitmap bitmap = imageLoader.loadImage(imageView, imgUrl, 2, new ImageLoader.ImageDownloadedCallBack() {

            @Override
            public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                if (imageView.getTag() == imgUrl) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the listener stored by the latest relay tap, or null if no relay panel has been
     * tapped yet.
     */
    public static PreferenceManager.OnActivityResultListener getResultListener() {
        return activityResultListener;
    }
}
