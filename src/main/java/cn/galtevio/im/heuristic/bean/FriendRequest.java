/*
 * Records one friend or room request: sender, target, message text, handling status and creation
 * time.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 好友请求，fromId 也可为 邀请人#BEINVITEDJOINROOM#房间id、申请人#REQUESTJOINROOM#房间id
 */
public class FriendRequest implements Serializable {
	private String fromId;
	private String toId;
	private String message;
	/**
	 * Boxed, so it is null until a status is set. 0, 1 and 2 are the only values named.
	 */
	private Integer status;// 0待处理 1已同意 2已拒绝
	private Date createTime;

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
