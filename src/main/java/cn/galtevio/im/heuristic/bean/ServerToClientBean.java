/*
 * Holds one system notice: sender name, nickname, avatar URL, message text, creation time and the
 * users who have confirmed it.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 系统通知
 */
public class ServerToClientBean implements Serializable {
	private String id;
	private String fromName;
	private String nickName;
	private String httpico;
	private String message;
	private Date createTime;
	/**
	 * Example: "u1;u2" means two users have confirmed. To check one user, split on ";" and look
	 * for the username.
	 */
	private String alreadyRead;// 已确认的用户名，以;分隔

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHttpico() {
		return httpico;
	}

	public void setHttpico(String httpico) {
		this.httpico = httpico;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getAlreadyRead() {
		return alreadyRead;
	}

	public void setAlreadyRead(String alreadyRead) {
		this.alreadyRead = alreadyRead;
	}
}
