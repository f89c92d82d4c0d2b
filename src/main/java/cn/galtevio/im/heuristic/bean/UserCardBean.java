/*
 * Holds one user card: numeric id, title, image URLs, short text and creation time.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户名片
 */
public class UserCardBean implements Serializable {
	/**
	 * Boxed Long, so it is null until set.
	 */
	private Long cardId;
	private String cardTitle;
	/**
	 * Example: "c1.jpg;c2.jpg" holds two images, split on ";".
	 */
	private String cardImg;// 图片url，以;分隔
	private String smallText;
	private Date createTime;

	public Long getCardId() {
		return cardId;
	}

	public void setCardId(Long cardId) {
		this.cardId = cardId;
	}

	public String getCardTitle() {
		return cardTitle;
	}

	public void setCardTitle(String cardTitle) {
		this.cardTitle = cardTitle;
	}

	public String getCardImg() {
		return cardImg;
	}

	public void setCardImg(String cardImg) {
		this.cardImg = cardImg;
	}

	public String getSmallText() {
		return smallText;
	}

	public void setSmallText(String smallText) {
		this.smallText = smallText;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
