/*
 * Extends UserInfoBean with admin and owner flags, both false until set.
 */
package cn.galtevio.im.heuristic.bean;

public class ExUserInfoBean extends UserInfoBean{
	
	private boolean isAdmin;
	private boolean isOwner;

	/**
	 * Boxes the primitive field, so it returns Boolean.TRUE or FALSE and never null.
	 */
	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	

}
