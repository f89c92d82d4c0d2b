/*
 * Holds a user's switches for one conversation (pin, mute, temporary chat) and the nickname used
 * in a room.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 用户对某个群聊或单聊对象的设置
 */
public class RoomToggle implements Serializable {
	/**
	 * Each status is a boxed Byte, so it is null until set. Unboxing a null throws
	 * NullPointerException.
	 */
	private Byte stickStatus;// 置顶
	private Byte disturbedStatus;// 消息免打扰
	private Byte tempchatStatus;// 临时会话
	private String nickname;// 我在本群的昵称

	public Byte getStickStatus() {
		return stickStatus;
	}

	public void setStickStatus(Byte stickStatus) {
		this.stickStatus = stickStatus;
	}

	public Byte getDisturbedStatus() {
		return disturbedStatus;
	}

	public void setDisturbedStatus(Byte disturbedStatus) {
		this.disturbedStatus = disturbedStatus;
	}

	public Byte getTempchatStatus() {
		return tempchatStatus;
	}

	public void setTempchatStatus(Byte tempchatStatus) {
		this.tempchatStatus = tempchatStatus;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
