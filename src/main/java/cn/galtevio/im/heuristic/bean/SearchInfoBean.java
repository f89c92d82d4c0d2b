package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

/**
 * Search-result row built on UserInfo. It declares its own copies of UserInfoBean's fields rather
 * than inheriting from UserInfoBean, and adds six Boolean kind flags. Results can be sorted into
 * user, role and card groups by reading these flags, and the head flags can mark a row as the
 * start of a group. Nothing here keeps the flags consistent with each other.
 */
public class SearchInfoBean  extends UserInfo implements Serializable{

	/**
	 * Boxed but initialized to false, so the six kind flags read as false, not null, until set;
	 * passing null to a setter still stores null.
	 */
	private Boolean isUser=false;
	private Boolean isRole=false;
	private Boolean isCard=false;
	private Boolean isUserHead=false;
	private Boolean isRoleHead=false;
	private Boolean isCardHead=false;
	/**
	 * The head flags are separate from isUser, isRole and isCard, and nothing here links them, so
	 * any mix of the six can be true at once.
	 */
	public Boolean getIsUserHead() {
		return isUserHead;
	}

	public void setIsUserHead(Boolean isUserHead) {
		this.isUserHead = isUserHead;
	}

	public Boolean getIsRoleHead() {
		return isRoleHead;
	}

	public void setIsRoleHead(Boolean isRoleHead) {
		this.isRoleHead = isRoleHead;
	}

	public Boolean getIsCardHead() {
		return isCardHead;
	}

	public void setIsCardHead(Boolean isCardHead) {
		this.isCardHead = isCardHead;
	}

	public Boolean getIsUser() {
		return isUser;
	}

	public void setIsUser(Boolean isUser) {
		this.isUser = isUser;
	}

	public Boolean getIsRole() {
		return isRole;
	}

	public void setIsRole(Boolean isRole) {
		this.isRole = isRole;
	}

	public Boolean getIsCard() {
		return isCard;
	}

	public void setIsCard(Boolean isCard) {
		this.isCard = isCard;
	}

	/**
	 * Differs from UserInfoBean's id, so serialized forms of the two classes are not
	 * interchangeable.
	 */
	private static final long serialVersionUID = -5370125452056379967L;
	
	/**
	 * Integer, not boolean, and null until set, so callers must check for null before unboxing.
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
	 * Counts are kept as Strings, so any numeric use must parse them and handle null or
	 * non-numeric text.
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
	 * These three Integer flags stay null until set, unlike the Boolean flags above, which start
	 * false.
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
	 * The department avatar, id and name are independent fields; setting one does not fill or
	 * clear the others.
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
