/*
 * Records one favorite: a string id, the username of the user who saved it, the topic's owner
 * username, the topic id and the time it was saved. All five fields stay null until their setters
 * are called.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

public class UserTopicCollect  implements Serializable{

	private String id;

	private String collectUsername;

	private String topicUsername;

	private String topicId;

	/**
	 * Unlike UserTopicBean.collectTime, this has no default and stays null until set.
	 */
	private Date collectTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCollectUsername() {
		return collectUsername;
	}

	public void setCollectUsername(String collectUsername) {
		this.collectUsername = collectUsername;
	}

	public String getTopicUsername() {
		return topicUsername;
	}

	public void setTopicUsername(String topicUsername) {
		this.topicUsername = topicUsername;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public Date getCollectTime() {
		return collectTime;
	}

	public void setCollectTime(Date collectTime) {
		this.collectTime = collectTime;
	}

}
