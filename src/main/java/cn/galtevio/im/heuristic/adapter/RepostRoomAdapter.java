/*
 * Backs a list of chat rooms from which the user picks one to forward a user card to. getView
 * builds each row from the room's semicolon-separated avatar string, choosing a layout by avatar
 * count and placing section headers at position 0 and at adminNum. Confirming the dialog on a row
 * calls sendCardMessage, which stores the message locally with takestate 0, then on a new thread
 * sends it to the group chat and may save a topic to the server. The worker reports back through
 * handler on the adapter's constructing Looper, which marks the message sent, ensures a
 * conversation exists and finishes the host Activity, or shows a toast on failure.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.Room;
import cn.galtevio.im.heuristic.bean.Topic;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.bean.UserTopic;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomSettingPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A list adapter to show the groups
 */
public class RepostRoomAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because the handler casts it to finish the screen after a successful
     * send.
     */
    Context context;
    private List<Room> roomList;
    private LayoutInflater inflater;

    private AvatarLoader avatarLoader;
    /**
     * The card being forwarded; its card id becomes the message content. If it is null, confirming
     * a row sends nothing.
     */
    private UserCardBean userCardBean;
    /**
     * The current user, who supplies the sender fields and the topic publisher, and whose username
     * is matched against the room's admins and owners.
     */
    private UserInfoBean myInfo;
    /**
     * Also the index of the first joined room: rows before it are managed rooms.
     */
    private int adminNum;//我管理的群的数量
    private UserTalkDao userTalkDao;

    public RepostRoomAdapter(Context context,List<Room> roomList,UserCardBean userCardBean,UserInfoBean myInfo,int adminNum) {
        this.context = context;
        this.roomList=roomList;
        inflater=LayoutInflater.from(context);
        avatarLoader=new AvatarLoader(context);
        this.userCardBean=userCardBean;
        this.myInfo=myInfo;
        this.adminNum=adminNum;
        this.userTalkDao=new UserTalkDao(context);
    }

    @Override
    public int getCount() {
        return roomList.size();
    }

    @Override
    public Room getItem(int position) {
        return roomList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,final View view2, ViewGroup viewGroup) {
        // The holder only bundles local lookups and is never stored as a tag, and view2 is never
        // reused, so each call inflates a fresh row whose layout matches this room's avatar count.
        ViewHolder holder = new ViewHolder();

        final Room room = roomList.get(position);
        String roomNickName=room.getRoomname();
        String avatars=room.getAvatar();

        // For "a;b;c" the length is 3, which selects item_chatroom_3 and three image views.
        String[] avatar=avatars.split(";");
        View view=creatConvertView(avatar.length);

        holder.l_grouphead=(TextView)view.findViewById(R.id.l_grouphead);
        // The joined check runs first, so with adminNum 0, position 0 shows the joined header.
        // With adminNum 2, position 0 gets the managed header, 1 gets none and 2 gets the joined
        // header.
        if(position==adminNum){
            holder.l_grouphead.setText("我加入的群");
            holder.l_grouphead.setVisibility(View.VISIBLE);
        }else if (position == 0 ) {
            holder.l_grouphead.setText("我管理的群");
            holder.l_grouphead.setVisibility(View.VISIBLE);
        }else{
            holder.l_grouphead.setVisibility(View.GONE);
        }

        holder.tv_name=(TextView)view.findViewById(R.id.tv_name);
        holder.tv_name.setText(roomNickName);


        // Only as many image views are looked up as the chosen layout holds; with more than four
        // avatars, just the first five are shown.
        if(avatar.length==1){
            holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
            showUserAvatar(holder.iv_avatar1, avatar[0]);
        }else if(avatar.length==2){
            holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
            holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
            showUserAvatar(holder.iv_avatar1, avatar[0]);
            showUserAvatar(holder.iv_avatar2, avatar[1]);
        }else if(avatar.length==3){

            holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
            holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
            holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);

            // With three avatars the first goes to iv_avatar3 and the rest to iv_avatar1 and
            // iv_avatar2; the four-avatar case likewise starts at iv_avatar4.
            showUserAvatar(holder.iv_avatar3, avatar[0]);
            showUserAvatar(holder.iv_avatar1, avatar[1]);
            showUserAvatar(holder.iv_avatar2, avatar[2]);
        }else if(avatar.length==4){
            holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
            holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
            holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);
            holder.iv_avatar4=(ImageView)view.findViewById(R.id.iv_avatar4);

            showUserAvatar(holder.iv_avatar4, avatar[0]);
            showUserAvatar(holder.iv_avatar3, avatar[1]);
            showUserAvatar(holder.iv_avatar1, avatar[2]);
            showUserAvatar(holder.iv_avatar2, avatar[3]);
        }else if(avatar.length>4){
            holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
            holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
            holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);
            holder.iv_avatar4=(ImageView)view.findViewById(R.id.iv_avatar4);
            holder.iv_avatar5=(ImageView)view.findViewById(R.id.iv_avatar5);

            showUserAvatar(holder.iv_avatar1, avatar[0]);
            showUserAvatar(holder.iv_avatar2, avatar[1]);
            showUserAvatar(holder.iv_avatar3, avatar[2]);
            showUserAvatar(holder.iv_avatar4, avatar[3]);
            showUserAvatar(holder.iv_avatar5, avatar[4]);
        }
        RelativeLayout re_item=(RelativeLayout)view.findViewById(R.id.re_item);

        // The row click only asks for confirmation: sendCardMessage runs from the positive button,
        // and cancel just closes the dialog.
        re_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("转发卡片").setMessage("确定转发到该群么？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //给选择的群发送卡片消息
                                sendCardMessage(room);

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();

            }
        });


        return view;
    }

    private void showUserAvatar(ImageView iamgeView, String url_avatar) {

        Log.i("avatar",url_avatar);
        // The tag records which URL this view expects, so that a late download for a URL the view
        // no longer holds is not shown.
        iamgeView.setTag(url_avatar);
        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
                    new AvatarLoader.ImageDownloadedCallBack() {

                        @Override
                        public void onImageDownloaded(ImageView imageView,
                                                      Bitmap bitmap) {
                            // This compares by reference, so it matches only the same String
                            // object that was set as the tag above.
                            if (imageView.getTag() == url_avatar) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
            // A non-null return is shown at once; otherwise the image is left to the callback.
            if (bitmap != null) {
                iamgeView.setImageBitmap(bitmap);

            }
        }
    }
    private View creatConvertView(int size){
        //布局
        View view;
        //判断头像数量
        switch (size){
            case 1:

                view=inflater.inflate(R.layout.item_chatroom_1, null, false);
                break;
            case 2:

                view=inflater.inflate(R.layout.item_chatroom_2, null, false);
                break;
            case 3:
                view=inflater.inflate(R.layout.item_chatroom_3, null, false);
                break;
            case 4:
                view=inflater.inflate(R.layout.item_chatroom_4, null, false);
                break;
            case 5:
                inflater.inflate(R.layout.item_chatroom_5, null, false);
            default:
                view=inflater.inflate(R.layout.item_chatroom_5, null, false);
        }

        return view;
    }
    private static class ViewHolder {
        TextView tv_name,l_grouphead;
        ImageView iv_avatar1,iv_avatar2,iv_avatar3,iv_avatar4,iv_avatar5;

    }

    /**
     * The Looper is taken when the adapter is built, so handler runs its messages on the
     * constructing thread, not on the worker that sends the card.
     */
    Looper looper = Looper.myLooper();

    Handler handler = new Handler(looper){

        @Override
        public void handleMessage(Message msg) {
            int messageId;
            String roomName;
            // what 1 carries the stored message id and the room name in the Bundle; what -1
            // carries the toast text in obj.
            switch (msg.what){
                case 1:
                    Bundle bundle=msg.getData();
                    messageId=bundle.getInt("messageid");
                    roomName=bundle.getString("roomName");
                    // The local row is marked sent first, then a conversation is ensured, and only
                    // then does the screen close.
                    updateMessage(messageId,1);
                    addOrUpdateConversation(roomName);

                    ((Activity)context).finish();
                    break;
                case -1:
                    Toast.makeText(context, ""+msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    //发送卡片消息
    private void sendCardMessage(final Room room){
        // If either value is null the method returns without sending anything or showing any
        // feedback.
        if (userCardBean != null && myInfo != null) {
            final UserTalk bean=new UserTalk();
            bean.setMsgid(UUID.randomUUID().toString());
            bean.setUsername(myInfo.getUsername());
            bean.setFromusername(myInfo.getUsername());
            bean.setFromnickname(myInfo.getNickname());
            bean.setFromavatar(myInfo.getHttpico());
            bean.setMsgcontent(userCardBean.getCardId()+"");
            bean.setTime(new Date().getTime());
            // The message is stored with takestate 0 and becomes 1 only when handler receives the
            // success message.
            bean.setMsgtype(6);//卡片
            bean.setTakestate(0);
            bean.setRoomname(room.getName());
            // The returned row id is kept so that the success message can update exactly this row.
            int messageid = userTalkDao.saveMessage(bean);
            bean.setId(messageid);

            try {
                //发送到群
                final MultiUserChat muc= ChatFactory.getMultiUserChat(room.getName());
                final int messageId = messageid;
                final String cardContent = bean.getMsgcontent();

                new Thread() {
                    @Override
                    public void run() {
                try {
                    // Admins and owners are fetched on the worker thread before sending, so a
                    // failed lookup sends nothing.
                    final List<Affiliate> adminList= muc.getAdmins();
                    final List<Affiliate> owners=muc.getOwners();

                    // The content is the card id after the fixed prefix; for example, card id 42
                    // sends <card_YY>|$|42.
                    muc.sendMessage("<card_YY>|$|"+cardContent);

                    // When the room setting getGhgaShareCard is 1, the topic is saved for any
                    // sender; otherwise it is saved only when the user appears among the admins or
                    // owners. The card message itself is sent either way.
                    if(RoomSettingPage.getRoomSettingStatus(bean.getRoomname()).getGhgaShareCard().shortValue() != 1){
                                //只有管理员可以分享卡片,是所有者或者管理员就分享
                                boolean isAdmin=false;
                                boolean isOwner=false;
                                // 是否管理员
                                for(Affiliate affiliate:adminList){
                                    // Only the part of the JID before '@' is compared, so
                                    // "u100@server" matches the username u100.
                                    String username1=affiliate.getJid().split("@")[0];
                                    if(myInfo.getUsername().equals(username1)){
                                        isAdmin=true;
                                        break;
                                    }
                                }
                                // 是否群主
                                for(Affiliate affiliate:owners){
                                    String username1=affiliate.getJid().split("@")[0];
                                    if(myInfo.getUsername().equals(username1)){
                                        isOwner=true;
                                        break;
                                    }
                                }
                                if(isAdmin || isOwner){
                                    insertTopicToServer(bean.getMsgcontent(),room.getName());//话题保存
                                }

                            }else{
                        insertTopicToServer(bean.getMsgcontent(),room.getName());//话题保存
                    }

                    // This changes only the in-memory bean; the stored row is updated later by
                    // updateMessage on the handler's thread.
                    bean.setTakestate(1);
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putInt("messageid", messageId);
                    bundle.putString("roomName",room.getName());
                    message.setData(bundle);
                    // This is sent even when sendTopicToServer has already queued a failure toast;
                    // the handler then shows the toast and still finishes the screen.
                    handler.sendMessage(message);
                } catch (Exception e) {

                    // Any exception from the lookups, the send or the topic upload lands here, so
                    // the stored message stays at takestate 0.
                    Message message = new Message();
                    message.what = -1;
                    message.obj = "发送失败";
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
        }
    }.start();

            } catch (Exception e1) {

                // This catches failures on the calling thread: getting the chat. The stored
                // message then keeps takestate 0.
                Message message = new Message();
                message.what = -1;
                message.obj = "发送失败";
                handler.sendMessage(message);
                e1.printStackTrace();
            }


        }

    }
    //话题保存至服务器
    private void insertTopicToServer(String cardContent,String groupId) {
        //创建话题
        UserTopic userTopic=new UserTopic();
        userTopic.setId(UUID.randomUUID().toString());
        // The username field holds the group id, which ties the topic to the room rather than to a
        // person.
        userTopic.setUsername(groupId);
        userTopic.setShareTime(new Date().getTime());

        Topic topic=new Topic();
        userTopic.setTopic(topic);
        topic.setId(UUID.randomUUID().toString());
        // tid repeats the nested topic's own id so that the link and the topic agree.
        userTopic.setTid(topic.getId());
        topic.setCreateTime(new Date().getTime());
        topic.setPublisher(myInfo.getUsername());
        // A null card content is stored as an empty string.
        topic.setCid(cardContent==null?"":cardContent);

        //向服务器发送
        sendTopicToServer(userTopic);


    }

    //向服务器发送话题对象
    private void sendTopicToServer(UserTopic userTopic) {
        // Request code 3001 selects the operation, and the UserTopic is serialised by fastjson
        // into the JSON body.
        JSONObject sendThing = new JSONObject();
        sendThing.put("transcode", 3001);
        sendThing.put("userTopic",userTopic);

        // dataTrans returns the reply directly, so this call blocks the calling thread; in this
        // adapter that thread is the worker started by sendCardMessage.
        JSONObject result = RetrofitTools.dataTrans(sendThing.toJSONString());
        Log.i("RepostToRoom","insertTopicToServer Result:" + result);

        // A result of 0 counts as failure, and the server's reason is posted as a toast. Any other
        // value posts nothing.
        if(result.getInteger("result") == 0){
            Message message = new Message();
            message.what = -1;
            message.obj="操作失败，"+result.getString("reason");
            handler.sendMessage(message);
        }
    }

    private void updateMessage(int messageId, int talkState) {
        Log.i("有执行","好的");
        // Only state 1 writes anything; any other value leaves the row unchanged.
        if(talkState==1){
            ContentValues values = new ContentValues();
            values.put("takestate", 1);
            userTalkDao.updateMessage(messageId,values);
        }
    }

    //会话不存在时添加会话
    private void addOrUpdateConversation(String roomName) {
        ConversationDao conversationDao = new ConversationDao(context);
        // An existing conversation for this user and room is left as it is; only a missing one is
        // created.
        if(!conversationDao.isExistConversation(myInfo.getUsername(), roomName)){
            Conversation conversation = new Conversation();
            conversation.setCid(UUID.randomUUID().toString());
            conversation.setFromId(myInfo.getUsername());
            conversation.setToId(roomName);
            conversation.setToType(2);
            conversationDao.save(conversation);
            // The room toggle cache is refreshed only after a new conversation has been saved.
            RoomToggleCache.getInstance().update(SystemInit.getContext());
        }
    }
}
