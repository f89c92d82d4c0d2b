/*
 * Holds a string id plus five Short room switches as a serializable record. Each switch stays null
 * until set, so "never set" can be told apart from any explicit value.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

public class RoomSettingToggle implements Serializable{
    /**
     * Identifier for the record; nothing here checks it for null or format.
     */
    private String id;
    //允许群成员邀请他人
    private Short joinChecked;
    //群成员发送名片
    private Short nomemberSeeShared;
    //禁言
    private Short noTalk;
    //群管理员只有权限发送群卡片
    private Short ghgaShareCard;
    //群成员只能群主添加
    private Short nogaAddMember;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns null if the switch was never set, so check for null before unboxing or comparing it
     * to a number.
     */
    public Short getJoinChecked() {
        return joinChecked;
    }

    public void setJoinChecked(Short joinChecked) {
        this.joinChecked = joinChecked;
    }

    public Short getNomemberSeeShared() {
        return nomemberSeeShared;
    }

    public void setNomemberSeeShared(Short nomemberSeeShared) {
        this.nomemberSeeShared = nomemberSeeShared;
    }

    public Short getNoTalk() {
        return noTalk;
    }

    public void setNoTalk(Short noTalk) {
        this.noTalk = noTalk;
    }

    public Short getGhgaShareCard() {
        return ghgaShareCard;
    }

    public void setGhgaShareCard(Short ghgaShareCard) {
        this.ghgaShareCard = ghgaShareCard;
    }

    public Short getNogaAddMember() {
        return nogaAddMember;
    }

    public void setNogaAddMember(Short nogaAddMember) {
        this.nogaAddMember = nogaAddMember;
    }
}
