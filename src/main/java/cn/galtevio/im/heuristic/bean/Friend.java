/*
 * Holds one contact's profile and display data. Every field is a plain property except usernick,
 * whose getter falls back to nick.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * 联系人，对应本地 friend 表
 */
public class Friend implements Serializable {
	private String username;
	private String nick;
	/**
	 * Stays null unless set explicitly; getUsernick then returns nick.
	 */
	private String usernick;
	private String avatar;
	private String beizhu;// 备注
	private String fxid;
	private String region;
	private String sex;
	private String sign;
	private String tel;
	/**
	 * Boxed, so it is null when unset, and unboxing it to int would throw NullPointerException.
	 * The same holds for isIA.
	 */
	private Integer isKol;// 1 为 KOL
	private Integer isIA;// 1 为顾问
	private String header;// 列表分组的首字母

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * 未单独设置时即为 nick（本地 friend 表不存 usernick）
	 */
	public String getUsernick() {
		// Example: with usernick null and nick "Lee", this returns "Lee". When both are null, the
		// result is null.
		return usernick != null ? usernick : nick;
	}

	public void setUsernick(String usernick) {
		this.usernick = usernick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBeizhu() {
		return beizhu;
	}

	public void setBeizhu(String beizhu) {
		this.beizhu = beizhu;
	}

	public String getFxid() {
		return fxid;
	}

	public void setFxid(String fxid) {
		this.fxid = fxid;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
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

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
