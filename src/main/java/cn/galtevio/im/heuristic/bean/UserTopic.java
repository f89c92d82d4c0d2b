/*
 * Wraps a Topic with the sharer's username, the share time, a topic id and the users allowed to
 * see it.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 用户分享的话题，随 transcode 3001 发送到服务端
 */
public class UserTopic implements Serializable {
	private String id;
	private String username;
	private Long shareTime;
	private String tid;// 话题id
	/**
	 * Example: "u1;u2" lets two users see the topic.
	 */
	private String shareUsers;// 可见用户名，以;分隔
	/**
	 * Nested Topic object. tid is a separate field, so nothing here keeps it equal to
	 * topic.getId().
	 */
	private Topic topic;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getShareTime() {
		return shareTime;
	}

	public void setShareTime(Long shareTime) {
		this.shareTime = shareTime;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getShareUsers() {
		return shareUsers;
	}

	public void setShareUsers(String shareUsers) {
		this.shareUsers = shareUsers;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}
}
