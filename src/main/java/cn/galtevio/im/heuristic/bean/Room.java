/*
 * Describes one entry in the user's room list: id, names, member avatars, admin flag and member
 * usernames.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 我的群聊列表项
 */
public class Room implements Serializable {
	private String roomid;
	private String roomname;// 群显示名称
	private String name;// 群id
	/**
	 * Example: "a.png;b.png" holds two avatar URLs, split on ";".
	 */
	private String avatar;// 成员头像url，以;分隔
	/**
	 * Boxed, so it is null when unset. Unboxing a null throws NullPointerException.
	 */
	private Integer isAdmin;// 1 为群主或管理员
	private String usernames;

	public String getRoomid() {
		return roomid;
	}

	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}

	public String getRoomname() {
		return roomname;
	}

	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Integer getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Integer isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getUsernames() {
		return usernames;
	}

	public void setUsernames(String usernames) {
		this.usernames = usernames;
	}
}
