/*
 * Adds a display name and a subject to the key fields inherited from OfMucRoomKey.
 */
package cn.galtevio.im.heuristic.bean;

/**
 * 群聊房间：name 为房间 id，naturalname 为显示名称，subject 为群公告
 */
public class OfMucRoom extends OfMucRoomKey {
	private String naturalname;

	private String subject;

	public String getNaturalname() {
		return naturalname;
	}

	public void setNaturalname(String naturalname) {
		this.naturalname = naturalname;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
