/*
 * Holds one comment on a topic: author username and nickname, an optional reply target and the
 * text.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 话题评论，toUser 为空时不是回复
 */
public class UserTopicComment implements Serializable {
	private String fromUser;
	private String fromNickname;
	private String toUser;
	/**
	 * toNickname is a separate field, so nothing here keeps it consistent with toUser.
	 */
	private String toNickname;
	private String content;

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getFromNickname() {
		return fromNickname;
	}

	public void setFromNickname(String fromNickname) {
		this.fromNickname = fromNickname;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getToNickname() {
		return toNickname;
	}

	public void setToNickname(String toNickname) {
		this.toNickname = toNickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
