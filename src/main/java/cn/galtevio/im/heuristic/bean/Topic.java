/*
 * Holds the body of a shared topic: id, creation time, publisher, text, an optional card id and
 * image URLs.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 话题内容，随 UserTopic 发送到服务端
 */
public class Topic implements Serializable {
	private String id;
	/**
	 * Boxed Long, so it is null until set.
	 */
	private Long createTime;
	private String publisher;
	private String text;
	private String cid;// 名片id
	/**
	 * Example: "p1.jpg;p2.jpg" lists two images, split on ";".
	 */
	private String imgUrls;// 图片url，以;分隔

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getImgUrls() {
		return imgUrls;
	}

	public void setImgUrls(String imgUrls) {
		this.imgUrls = imgUrls;
	}
}
