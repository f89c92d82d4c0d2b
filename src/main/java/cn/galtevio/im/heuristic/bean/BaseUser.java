/*
 * Carries the username, nickname and avatar that identify a user. getEntityByUserInfo builds one
 * from a full user-info object.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 用户基本信息：用户名、昵称、头像
 */
public class BaseUser implements Serializable {
	private String username;
	private String nickName;
	private String avatar;

	/**
	 * 由完整的用户信息生成，昵称取 nickname，头像取 httpico
	 */
	public static BaseUser getEntityByUserInfo(UserInfoBean userInfo) {
		// Only these three values are copied. A null userInfo throws NullPointerException.
		BaseUser user = new BaseUser();
		user.setUsername(userInfo.getUsername());
		user.setNickName(userInfo.getNickname());
		user.setAvatar(userInfo.getHttpico());
		return user;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
