/*
 * Declares a single callback, userop, taking a user id and an operation type as strings.
 */
package cn.galtevio.im.heuristic.service;

public interface UserInter {

	public void userop(String userid,String type);

}
