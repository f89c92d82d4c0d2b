/*
 * Names a friend group and lists its members by username.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 好友分组
 */
public class FriendGroup implements Serializable {
	private String id;
	private String groupName;
	/**
	 * Example: "u1;u2;u3" names three members; splitting on ";" gives the usernames.
	 */
	private String members;// 分组成员用户名，以;分隔

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}
}
