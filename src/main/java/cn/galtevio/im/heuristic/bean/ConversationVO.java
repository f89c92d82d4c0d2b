/*
 * Bundles everything needed to show one conversation as a serializable view object. It holds an
 * int chat type, the conversation record, a single user, a room, one or several user-info beans,
 * the last message and a pinned flag. Callers fill it through setters and read it through getters,
 * and nothing here checks that the fields agree with each other.
 */
package cn.galtevio.im.heuristic.bean;

import cn.galtevio.im.heuristic.app.table.Conversation;

import java.io.Serializable;
import java.util.List;

public class ConversationVO implements Serializable {

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    /**
     * Primitive, so it reads 0 until setChatType is called, and it can never be null.
     */
    private int chatType;
    private Conversation conversation;

    private BaseUser baseUser;
    private OfMucRoom mucRoom;
    /**
     * Stored by reference through setUserInfoBeans, so later changes to the caller's list show
     * through getUserInfoBeans.
     */
    private List<UserInfoBean> userInfoBeans;
    private UserInfoBean userInfoBean;
    /** 会话列表显示的最后一条消息与是否置顶 */
    private UserTalk lastTalk;
    /**
     * Primitive boolean, so a new instance reads as not pinned (false) until setStick(true) is
     * called.
     */
    private boolean stick;


    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }


    public BaseUser getBaseUser() {
        return baseUser;
    }

    public void setBaseUser(BaseUser baseUser) {
        this.baseUser = baseUser;
    }

    public OfMucRoom getMucRoom() {
        return mucRoom;
    }

    public void setMucRoom(OfMucRoom mucRoom) {
        this.mucRoom = mucRoom;
    }

    public List<UserInfoBean> getUserInfoBeans() {
        return userInfoBeans;
    }

    public void setUserInfoBeans(List<UserInfoBean> userInfoBeans) {
        this.userInfoBeans = userInfoBeans;
    }

    public UserInfoBean getUserInfoBean() {
        return userInfoBean;
    }

    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.userInfoBean = userInfoBean;
    }

    public UserTalk getLastTalk() {
        return lastTalk;
    }

    public void setLastTalk(UserTalk lastTalk) {
        this.lastTalk = lastTalk;
    }

    public boolean isStick() {
        return stick;
    }

    public void setStick(boolean stick) {
        this.stick = stick;
    }
}
