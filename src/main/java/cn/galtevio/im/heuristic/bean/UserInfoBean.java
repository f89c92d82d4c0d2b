/*
 * Extends UserInfo with organization, follow and department data as a serializable bean. Every
 * field is nullable and is only read or written through its own getter and setter.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

public class UserInfoBean extends UserInfo implements Serializable{
	/**
	 * Fixed stream id; changing it makes earlier serialized instances unreadable by this class.
	 */
	private static final long serialVersionUID = -829291763798237022L;
	
	/**
	 * Integer flag, null until set, so a caller must handle null before treating it as a number or
	 * a boolean.
	 */
	private Integer isMyOrg;
	private String fid;
	private String password;
	public Integer getIsMyOrg() {
		return isMyOrg;
	}

	public void setIsMyOrg(Integer isMyOrg) {
		this.isMyOrg = isMyOrg;
	}

	/**
	 * Fan count and mutual-follow value are kept as text, so any arithmetic must parse them first.
	 */
	private String fansnum;
	private String followeach;
	public String getFansnum() {
		return fansnum;
	}

	public void setFansnum(String fansnum) {
		this.fansnum = fansnum;
	}

	public String getFolloweach() {
		return followeach;
	}

	public void setFolloweach(String followeach) {
		this.followeach = followeach;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	/**
	 * Department, IA and KOL flags stay null until their setters are called.
	 */
	private Integer isDepartment;
	private Integer isIA;
	private Integer isKol;

	public Integer getIsDepartment() {
		return isDepartment;
	}

	public void setIsDepartment(Integer isDepartment) {
		this.isDepartment = isDepartment;
	}

	public Integer getIsIA() {
		return isIA;
	}

	public void setIsIA(Integer isIA) {
		this.isIA = isIA;
	}

	public Integer getIsKol() {
		return isKol;
	}

	public void setIsKol(Integer isKol) {
		this.isKol = isKol;
	}

	/**
	 * The avatar, id and name of the department are set independently, with no check that they
	 * describe the same department.
	 */
	private String departmentAvatar;

	private String departmentId;

	public String getDepartmentAvatar() {
		return departmentAvatar;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public void setDepartmentAvatar(String departmentAvatar) {
		this.departmentAvatar = departmentAvatar;
	}

	private String departmentName;

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
