/*
 * Serializable holder for a card's id, title, two image strings, sender name and username, two
 * text fields, a creation time and an int department flag. Every field is set and read directly
 * through its own getter and setter, with no checks or derived values.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

public class PublisherCardBean implements Serializable {
	/**
	 * Fixed stream id; serialized instances stay readable across builds only while this value is
	 * left unchanged.
	 */
	private static final long serialVersionUID = 3722963273387072862L;
	private String cardId;
	private String title;
	private String homeImg;
	private String headImg;
	private String fromName;
	private String fromUsername;
	private String cardText;
	private String smallText;
	private Date createTime;
	/**
	 * Primitive int, so it reads 0 until set, unlike the nullable Integer isDepartment used in the
	 * other beans here.
	 */
	private int isDepartment;

	public int getIsDepartment() {
		return isDepartment;
	}

	public void setIsDepartment(int isDepartment) {
		this.isDepartment = isDepartment;
	}

	/**
	 * Returns the stored Date object itself, so changing it through the returned reference also
	 * changes this bean.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the caller's Date reference as given; null is accepted.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHomeImg() {
		return homeImg;
	}

	public void setHomeImg(String homeImg) {
		this.homeImg = homeImg;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getSmallText() {
		return smallText;
	}

	public void setSmallText(String smallText) {
		this.smallText = smallText;
	}

	public String getCardText() {
		return cardText;
	}

	public void setCardText(String cardText) {
		this.cardText = cardText;
	}

	public String getFromUsername() {
		return fromUsername;
	}

	public void setFromUsername(String fromUsername) {
		this.fromUsername = fromUsername;
	}
}
