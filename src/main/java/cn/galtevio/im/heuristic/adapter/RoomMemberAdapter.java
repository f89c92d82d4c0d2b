/*
 * Binds a room's member list into rows and lets an owner or admin silence or unsilence a member
 * from a long-press popup. getView builds a fresh row for each position. Rows whose username is
 * "+" or "-" act as add and remove buttons; every other row shows avatar, badges and nickname and
 * opens a profile on tap. A long press, when the viewer is owner or admin, creates a
 * RoomMemberPopWindow, which asks the server on a background thread whether that member is
 * silenced and then, through its Handler, sets the popup label and action on the UI thread. A
 * confirmed action posts the change, rewrites the shared silenceName string, announces it in the
 * room chat, and calls notifyDataSetChanged so rows redraw their silence icons.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.ExUserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.CreatChatRoomActivity;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.RoomRemoveMemberActivity;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomMemberAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ExUserInfoBean> list;
    private String roomName;
    /**
     * Rights of the viewing user, fixed at construction; if either is true, member rows get the
     * long-press popup.
     */
    private boolean isOwner;
    private boolean isAdmin;
    private AvatarLoader avatarLoader;
    /**
     * Groups the view lookups for one row; getView creates a new one on every call and never
     * stores it on the view, so it lives only within that call.
     */
    private static class ViewHolder{
       TextView tv_member_name;
        ImageView iv_member_avatar;
        RelativeLayout rl_member_avatar;
        RelativeLayout rl_member_panel;
        ImageView  iv_ow,iv_admin, iv_k, iv_ia,iv_silence;
    }

    /**
     * Semicolon-terminated list of silenced usernames, e.g. "alice;bob;". Popup worker threads
     * edit it while holding a lock on the adapter, and getView reads it on the UI thread, hence
     * volatile.
     */
    volatile String silenceName = "";
    /**
     * Reads msg.what and takes no other action for any message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };
    /**
     * Keeps datas by reference, so changes made to that list show once notifyDataSetChanged runs;
     * silenceName must follow the semicolon-terminated format that getView matches against.
     */
    public RoomMemberAdapter(Context context, List<ExUserInfoBean> datas,String roomName,  boolean isOwner, boolean isAdmin,String silenceName) {
        inflater = LayoutInflater.from(context);
        list = datas;
        this.roomName = roomName;
        this.isOwner = isOwner;
        this.isAdmin = isAdmin;
        avatarLoader = new AvatarLoader(context);
        this.silenceName = silenceName;

    }

    @Override
    public int getCount() {
        // A null list yields an empty adapter instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public ExUserInfoBean getItem(int position) {
        // Indexes the list directly, so position must lie in 0..getCount()-1.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        final ExUserInfoBean user = getItem(position);
        // Each call inflates a new row and ignores convertView, so no badge or listener from a
        // previously shown member carries over.
        convertView = inflater.inflate(R.layout.item_room_member, null, false);
        // A username of "+" marks the add entry: it clears the name, shows the member_add icon,
        // opens CreatChatRoomActivity with this roomName, and returns before any badge or
        // long-press setup.
        if("+".equals(user.getUsername())){
            holder.tv_member_name = convertView.findViewById(R.id.tv_member_name);
              holder.tv_member_name.setText("");
            holder.iv_member_avatar = convertView.findViewById(R.id.iv_member_avatar);
            holder.iv_member_avatar.setImageResource(R.drawable.member_add);
            holder.rl_member_panel = convertView.findViewById(R.id.rl_member_panel);
            holder.rl_member_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(inflater.getContext(), CreatChatRoomActivity.class);
                    intent.putExtra("roomName",roomName);
                    inflater.getContext().startActivity(intent);
                }
            });
            return convertView;
        }
        // "-" marks the remove entry, built the same way but opening RoomRemoveMemberActivity.
        if("-".equals(user.getUsername())){
            holder.tv_member_name = convertView.findViewById(R.id.tv_member_name);
            holder.tv_member_name.setText("");
            holder.iv_member_avatar = convertView.findViewById(R.id.iv_member_avatar);
            holder.iv_member_avatar.setImageResource(R.drawable.member_remove);
            holder.rl_member_panel = convertView.findViewById(R.id.rl_member_panel);
            holder.rl_member_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(inflater.getContext(), RoomRemoveMemberActivity.class);
                    intent.putExtra("roomName",roomName);
                    inflater.getContext().startActivity(intent);
                }
            });
            return convertView;
        }

        holder.rl_member_avatar = convertView.findViewById(R.id.rl_member_avatar);
        holder.iv_member_avatar = (ImageView) convertView.findViewById(R.id.iv_member_avatar);
        holder.iv_ow =  convertView.findViewById(R.id.iv_ow);
        holder.iv_admin =  convertView.findViewById(R.id.iv_admin);

        holder.iv_silence =  convertView.findViewById(R.id.iv_silence);

        // Without an httpico URL the avatar keeps the image the layout defines.
        if(StringUtils.isNotEmpty(user.getHttpico())){
            showUserAvatar(holder.iv_member_avatar, user.getHttpico());
        }
        // The owner badge takes precedence; the admin badge is only considered for non-owners, so
        // a member flagged as both shows just the owner badge.
        if(user.getIsOwner()){ holder.iv_ow.setVisibility(View.VISIBLE); }else{
            if(user.getIsAdmin()){   holder.iv_admin.setVisibility(View.VISIBLE); }
        }
        // A silenced member shows the silence icon in place of the admin badge, and the owner
        // badge is kept. Only a whole entry matches, and a null silenceName matches no member.
        if(StringUtils.contains(";" + silenceName, ";" + user.getUsername() + ";")){
            // Worked example: with silenceName "alice;bob;" the searched text is ";alice;bob;",
            // which contains ";bob;" for bob but not ";bo;" for bo, so a partial name never
            // matches.
            holder.iv_admin.setVisibility(View.GONE);
            holder.iv_silence.setVisibility(View.VISIBLE);
        }
        holder.iv_k = (ImageView) convertView.findViewById(R.id.iv_k);
        holder.iv_ia = (ImageView) convertView.findViewById(R.id.iv_ia);
        // Flags are compared with 1; any other value leaves the badge at its layout visibility.
        if (1 == user.getIsKol()) {
            holder.iv_k.setVisibility(View.VISIBLE);
        }
        // When getIsIA is 1 the iv_k badge is hidden again, so iv_ia wins when both flags are 1.
        if (1 == user.getIsIA()) {
            holder.iv_k.setVisibility(View.GONE);
            holder.iv_ia.setVisibility(View.VISIBLE);
        }
        holder.tv_member_name = (TextView) convertView.findViewById(R.id.tv_member_name);
         // An empty nickname leaves the layout's text in place; the username is not used as a
         // fallback.
         if(StringUtils.isNotEmpty(user.getNickname())){
             holder.tv_member_name.setText(user.getNickname());
         }

        holder.rl_member_panel = (RelativeLayout) convertView.findViewById(R.id.rl_member_panel);
        // 注册点击事件
        holder.rl_member_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // getIsDepartment of 1 opens DepartmentInfoActivity and any other value opens
                // UserInfoActivity; both receive the member's username and this room's name.
                if (null != user && 1 == user.getIsDepartment()) {//企业
                    intent = new Intent(inflater.getContext(), DepartmentInfoActivity.class);

                } else {//个人
                    intent = new Intent(inflater.getContext(), UserInfoActivity.class);
                }
                intent.putExtra("username", user.getUsername());
                intent.putExtra("roomName",roomName);
                inflater.getContext().startActivity(intent);
            }
        });
        //添加长按事件
        if(isOwner || isAdmin) {
            // The long press is only wired when the viewer is owner or admin; for other viewers a
            // long press on the row does nothing.
            holder.rl_member_panel.setLongClickable(true);
            holder.rl_member_panel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new popup is built on each long press, and its constructor starts the
                    // silence-status lookup, so the label and action arrive after the popup is
                    // already showing.
                    RoomMemberPopWindow pop = new RoomMemberPopWindow(inflater.getContext(),roomName,user.getUsername(),user.getNickname());
                    pop.showPopupWindow(holder.rl_member_panel);
                    // Returning true consumes the long press, so the tap listener does not also
                    // open the profile.
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Tags the view with the URL before loading so the download callback can tell whether the view
     * still wants this image. A non-null bitmap returned by loadImage is set at once; otherwise
     * only the callback sets the image.
     */
    private void showUserAvatar(ImageView iamgeView, String url_avatar) {
        iamgeView.setTag(url_avatar);
        iamgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    // Compares by reference with the exact String set as the tag, so the bitmap is
                    // applied only if no later call has retagged this view.
                    if (imageView.getTag() == url_avatar) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            if (bitmap != null) {
                iamgeView.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Popup offering one silence toggle for a single member of roomName. Its label and click
     * action stay unset until loadUserSilence reports back through handler, and the outcome of a
     * toggle is posted to the same handler.
     */
    class RoomMemberPopWindow extends PopupWindow {
        private TextView tv_silence;
        private RelativeLayout re_silence;
        private Context context;
        private String roomName;
        private String memberName;
        private String nickname;
        private MultiUserChat multiUserChat;
        private View conentView;
        private Boolean isNoTalking = false;

        public RoomMemberPopWindow (Context cx,String roomName,String memberName, String nickname){
            final Context context = cx;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            conentView = inflater.inflate(R.layout.room_member_popupwindow, null);
            this.roomName = roomName;
            this.memberName = memberName;
            this.context = context;
            this.nickname = nickname;
            tv_silence = (TextView)conentView.findViewById(R.id.tv_silence);
            // 设置弹出窗口的尺寸
            this.setContentView(conentView);
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable, together with the background drawable set below,
            // lets a touch outside the popup dismiss it; the ColorDrawable is fully transparent,
            // so it adds no visible color.
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.update();
            ColorDrawable dw = new ColorDrawable(0x00000000);
            this.setBackgroundDrawable(dw);
            this.setAnimationStyle(R.style.AnimationPreview);
            re_silence = (RelativeLayout) conentView
                    .findViewById(R.id.re_silence);

            // The handler field initializer runs before this constructor body, so the worker
            // thread started here can already post to it.
            loadUserSilence(roomName , memberName);

        }

        /**
         * Created while the popup is built inside onLongClick on the UI thread, so with no Looper
         * given it dispatches there. Codes: 1 shows a success toast and refreshes the list, 2
         * means the member is silenced (offer unsilence), 3 means the member is not silenced
         * (offer silence), -1 shows a failure toast.
         */
        Handler handler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle=msg.getData();
                // Messages 2 and 3 carry no data, so reason is null for them; only codes 1 and -1
                // use it.
                String reason = bundle.getString("reason");
                switch (msg.what){
                    case 1:
                        Toast.makeText(context.getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
                        //修改界面信息
                        notifyDataSetChanged();
                        break;
                    case 2:
                        tv_silence.setText("解除禁言");
                        // Each code-2 message replaces the click listener; a tap dismisses the
                        // popup first and sends a request only after the dialog is confirmed.
                        re_silence.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                                new AlertDialog.Builder(context)
                                        .setTitle("解除禁言")
                                        .setMessage("确定解除禁言该成员吗？")
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //1 提交数据
                                                        new Thread() {
                                                            public void run() {
                                                                JSONObject data = new JSONObject();
                                                                // transcode 1111 with state 0 asks the server to
                                                                // unsilence; the same transcode with state 1
                                                                // silences.
                                                                data.put("transcode", 1111);
                                                                data.put("state", 0);
                                                                data.put("roomName", roomName);
                                                                data.put("memberName", memberName);
                                                                JSONObject resultDta = RetrofitTools.dataTrans(data.toJSONString());
                                                                // Only an integer result of 1 counts as success; a
                                                                // missing result or any other value posts code -1
                                                                // and leaves silenceName unchanged.
                                                                if(resultDta.get("result") != null && resultDta.getInteger("result") == 1){
                                                                    Message msg = handler.obtainMessage();
                                                                    msg.what = 1;
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString("reason", "解除禁言成功");
                                                                    msg.setData(bundle);
                                                                    synchronized (RoomMemberAdapter.this) {
                                                                        // Removes this member's entry. With silenceName
                                                                        // "alice;bob;" and memberName alice, ";alice;bob;"
                                                                        // becomes ";bob;" and the leading semicolon is
                                                                        // stripped, giving "bob;". Prefixing the semicolon
                                                                        // lets the first entry match like every other entry.
                                                                        silenceName = StringUtils.removeStart(StringUtils.replace(";" + silenceName, ";" + memberName + ";", ";"), ";");
                                                                    }
                                                                    try {
                                                                        // Announces the change in the room chat; a send
                                                                        // failure is only logged and does not undo the
                                                                        // server change or the local string edit.
                                                                        ChatFactory.getMultiUserChat(roomName).sendMessage("!<ROOM!USER!TALK#" + nickname + "被解除禁言");
                                                                    } catch (SmackException.NotConnectedException e) {
                                                                        e.printStackTrace();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // Sent after silenceName is updated, so the refresh
                                                                    // triggered by code 1 sees the new value.
                                                                    handler.sendMessage(msg);
                                                                }  else {
                                                                    Message msg = handler.obtainMessage();
                                                                    msg.what = -1;
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString("reason", "解除禁言失败");
                                                                    msg.setData(bundle);
                                                                    handler.sendMessage(msg);
                                                                }
                                                            }
                                                        }.start();
                                                    }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create()
                                        .show();
                            }
                        });
                        break;
                    case 3:
                        tv_silence.setText("禁止发言");
                        re_silence.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                                new AlertDialog.Builder(context)
                                        .setTitle("禁止发言")
                                        .setMessage("确定禁言该成员吗？")
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //1 提交数据
                                                new Thread() {
                                                    public void run() {
                                                        JSONObject data = new JSONObject();
                                                        data.put("transcode", 1111);
                                                        data.put("state", 1);
                                                        data.put("roomName", roomName);
                                                        data.put("memberName", memberName);
                                                        JSONObject resultDta = RetrofitTools.dataTrans(data.toJSONString());
                                                        if(resultDta.get("result") != null && resultDta.getInteger("result") == 1){
                                                            Message msg = handler.obtainMessage();
                                                            msg.what = 1;
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("reason", "禁言成功");
                                                            msg.setData(bundle);
                                                            synchronized (RoomMemberAdapter.this) {
                                                                // Appends the member as a new entry: "alice;" plus
                                                                // bob gives "alice;bob;", which keeps every entry
                                                                // semicolon-terminated for getView's match.
                                                                silenceName = silenceName+memberName+";" ;
                                                            }
                                                            try {
                                                                ChatFactory.getMultiUserChat(roomName).sendMessage("!<ROOM!USER!NO!TALK#" + nickname + "被禁言");
                                                            } catch (SmackException.NotConnectedException e) {
                                                                e.printStackTrace();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            handler.sendMessage(msg);
                                                        }  else {
                                                            Message msg = handler.obtainMessage();
                                                            msg.what = -1;
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("reason", "禁言失败");
                                                            msg.setData(bundle);
                                                            handler.sendMessage(msg);
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create()
                                        .show();
                            }
                        });
                        break;
                    case -1:
                        Toast.makeText(context.getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
                        break;


                }
            }
        };

        /**
         * Queries the member's silence status with transcode 1122 on a worker thread. A success
         * with no roomSilence object posts 3, and a roomSilence whose userId equals memberName
         * posts 2. Any other userId, a result other than 1, or an exception while reading the
         * response posts nothing, which leaves the popup without a label or click action.
         */
        private void loadUserSilence(final String roomName ,final String memberName) {
            new Thread(){
                public void run(){
                    JSONObject data = new JSONObject();
                    data.put("transcode", 1122);
                    data.put("roomName", roomName);
                    data.put("memberName", memberName);
                    JSONObject resultDta = RetrofitTools.dataTrans(data.toJSONString());
                    try {
                        if(resultDta.get("result") != null && resultDta.getInteger("result") == 1){
                            JSONObject roomSilence = resultDta.getJSONObject("roomSilence");
                            if(roomSilence == null){
                                isNoTalking = false;
                                Message msg = handler.obtainMessage();
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }else{
                                String userId = roomSilence.getString("userId");
                                // memberName is the receiver of equals, so a null userId counts as
                                // a mismatch.
                                if(memberName.equals(userId)){
                                    isNoTalking = true;
                                    Message msg = handler.obtainMessage();
                                    msg.what = 2;
                                    handler.sendMessage(msg);
                                }
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        /**
         * 显示popupWindow
         * @param parent
         */
        public void showPopupWindow(View parent){
            // Works as a toggle: calling it while the popup is showing dismisses it instead of
            // showing it again.
            if(!this.isShowing()){
                this.showAsDropDown(parent, 0, 0);
            }else{
                this.dismiss();
            }
        }

    }

}
