/*
 * Holds a user's profile as exchanged with the server: identity, avatar, account, sex, region,
 * signature, three verification switches and a card upload time. Because the field names match the
 * JSON keys, renaming a field changes the key it maps to.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户信息，UserInfoBean、SearchInfoBean 的父类；属性名与服务端 JSON 一致
 */
public class UserInfo implements Serializable {
	private String username;
	private String nickname;
	private String httpico;// 头像url
	private String ico;
	private String account;// 智联信号
	/**
	 * Boxed, so it can be null as well as 1 or 2. Unboxing a null throws NullPointerException.
	 */
	private Integer sex;// 1男 2女
	/**
	 * country, province, city and area are independent strings; nothing here joins or checks them.
	 */
	private String country;
	private String province;
	private String city;
	private String area;
	private String autograph;// 个性签名
	/**
	 * All three switches are boxed Integers, so null is possible besides 0 and 1.
	 */
	private Integer isneedagreeFriend;// 加好友是否需要验证 0/1
	private Integer isneedagreeTeamchat;// 拉入群聊是否需要验证 0/1
	private Integer isneedagreeTempchat;// 临时会话是否需要验证 0/1
	private Date uploadtime;// 搜索结果中名片的上传时间

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHttpico() {
		return httpico;
	}

	public void setHttpico(String httpico) {
		this.httpico = httpico;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAutograph() {
		return autograph;
	}

	public void setAutograph(String autograph) {
		this.autograph = autograph;
	}

	public Integer getIsneedagreeFriend() {
		return isneedagreeFriend;
	}

	public void setIsneedagreeFriend(Integer isneedagreeFriend) {
		this.isneedagreeFriend = isneedagreeFriend;
	}

	public Integer getIsneedagreeTeamchat() {
		return isneedagreeTeamchat;
	}

	public void setIsneedagreeTeamchat(Integer isneedagreeTeamchat) {
		this.isneedagreeTeamchat = isneedagreeTeamchat;
	}

	public Integer getIsneedagreeTempchat() {
		return isneedagreeTempchat;
	}

	public void setIsneedagreeTempchat(Integer isneedagreeTempchat) {
		this.isneedagreeTempchat = isneedagreeTempchat;
	}

	public Date getUploadtime() {
		return uploadtime;
	}

	public void setUploadtime(Date uploadtime) {
		this.uploadtime = uploadtime;
	}
}
