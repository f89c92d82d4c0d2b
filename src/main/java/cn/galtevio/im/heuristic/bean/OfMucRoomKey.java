/*
 * Holds a String name and a Long service id as a serializable pair; both stay null until their
 * setters are called.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

public class OfMucRoomKey implements Serializable{
	private String name;

	private Long serviceid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServiceid() {
		return serviceid;
	}

	public void setServiceid(Long serviceid) {
		this.serviceid = serviceid;
	}
	
}
