/*
 * Integer codes for user roles: 1 department manager, 2 IA.
 */
package cn.galtevio.im.heuristic.constant;

/**
 * 用户角色定义
*/
public class RoleCodeConstant {
	public final static int ROLE_DEPARTMENT_CODE = 1;// 部门经理角色Code值
	public final static int ROLE_IA_CODE = 2;// IA角色Code值
}
