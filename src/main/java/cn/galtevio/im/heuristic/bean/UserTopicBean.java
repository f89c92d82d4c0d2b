/*
 * Serializable view of a shared topic: its text, image string, attached card, owner, comment list
 * and counts for shares, comments, likes and favorites. It also keeps the comma-separated like and
 * favorite usernames and nicknames, plus three Integer account flags. The counts are stored
 * separately from the name lists and are not computed from them, so a caller that changes one must
 * update the other.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserTopicBean implements Serializable{
	private String utId;

	private String userName;

	/**
	 * Image URLs are kept as a single string, and nothing here splits or validates it.
	 */
	private String imgUrls;

	private String text;

	private String cardId;

	private String cardTitle;

	private String cardImg;

	private String cardText;

	/**
	 * Defaults to the moment the bean is constructed; this value stays unless setShareTime
	 * replaces it.
	 */
	private Date shareTime = new Date();
	
	private String ownerName;

	
	private String ownerAvatar;


	/**
	 * Also defaults to the construction time, so it and shareTime start almost equal until one of
	 * them is set.
	 */
	private Date collectTime = new Date();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCollectTime() {
		return collectTime;
	}

	public void setCollectTime(Date collectTime) {
		this.collectTime = collectTime;
	}

	/**
	 * Null until setComments is called; the setter keeps the caller's list reference.
	 */
	private List<UserTopicComment> comments;

	public List<UserTopicComment> getComments() {
		return comments;
	}

	public void setComments(List<UserTopicComment> comments) {
		this.comments = comments;
	}

	/**
	 * The share and comment counts are Integers that stay null until set, and they are not derived
	 * from the comments list.
	 */
	private Integer relayCount;

	private Integer commentCount;

	public Integer getRelayCount() {
		return relayCount;
	}

	public void setRelayCount(Integer relayCount) {
		this.relayCount = relayCount;
	}

	public Integer getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(Integer commentCount) {
		this.commentCount = commentCount;
	}

	/** 点赞人的英文名，逗号隔开 **/
	private String agreeUsernames;

	/** 收藏人的英文名，逗号隔开 **/
	private String collectUsernames;

	/**
	 * Nickname lists are separate from the username lists; nothing keeps the two in the same order
	 * or at the same length.
	 */
	private String agreeNickNames;

	private String collectNickNames;

	/**
	 * Kept apart from collectUsernames; for "a,b" the count is still whatever was last set, not 2.
	 */
	private Integer collectCount;

	private Integer agreeCount;

	public String getAgreeUsernames() {
		return agreeUsernames;
	}

	public void setAgreeUsernames(String agreeUsernames) {
		this.agreeUsernames = agreeUsernames;
	}

	public String getCollectUsernames() {
		return collectUsernames;
	}

	public void setCollectUsernames(String collectUsernames) {
		this.collectUsernames = collectUsernames;
	}

	public String getAgreeNickNames() {
		return agreeNickNames;
	}

	public void setAgreeNickNames(String agreeNickNames) {
		this.agreeNickNames = agreeNickNames;
	}

	public String getCollectNickNames() {
		return collectNickNames;
	}

	public void setCollectNickNames(String collectNickNames) {
		this.collectNickNames = collectNickNames;
	}

	public Integer getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(Integer collectCount) {
		this.collectCount = collectCount;
	}

	public Integer getAgreeCount() {
		return agreeCount;
	}

	public void setAgreeCount(Integer agreeCount) {
		this.agreeCount = agreeCount;
	}

	public String getUtId() {
		return utId;
	}

	public void setUtId(String utId) {
		this.utId = utId;
	}

	

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerAvatar() {
		return ownerAvatar;
	}

	public void setOwnerAvatar(String ownerAvatar) {
		this.ownerAvatar = ownerAvatar;
	}

	/**
	 * Returns the stored Date object itself, so changing it through the returned reference changes
	 * this bean's share time.
	 */
	public Date getShareTime() {
		return shareTime;
	}

	public void setShareTime(Date shareTime) {
		this.shareTime = shareTime;
	}

	

	public String getImgUrls() {
		return imgUrls;
	}

	public void setImgUrls(String imgUrls) {
		this.imgUrls = imgUrls;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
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

	public String getCardText() {
		return cardText;
	}

	public void setCardText(String cardText) {
		this.cardText = cardText;
	}

	/**
	 * Account flags stay null until set, so check for null before unboxing.
	 */
	private Integer isDepartment;
	private Integer isKol;
	private Integer isIA;

	public Integer getIsDepartment() {
		return isDepartment;
	}

	public void setIsDepartment(Integer isDepartment) {
		this.isDepartment = isDepartment;
	}

	public Integer getIsKol() {
		return isKol;
	}

	public void setIsKol(Integer isKol) {
		this.isKol = isKol;
	}

	public Integer getIsIA() {
		return isIA;
	}

	public void setIsIA(Integer isIA) {
		this.isIA = isIA;
	}

}
