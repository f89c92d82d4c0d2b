/*
 * One chat message with sender and receiver names and avatars, type, content, timestamp and media
 * upload fields. Messages order by their Long time through compareTo, so sorting a list puts the
 * earliest first. Both objects must have time set before they are compared.
 */
package cn.galtevio.im.heuristic.bean;

import java.io.Serializable;

public class UserTalk implements Comparable<UserTalk>,Serializable{

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Starts at 0 from the field initializer, so it is non-null unless setProgress(null) is
	 * called.
	 */
	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getRoomname() {
		return roomname;
	}

	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}

	public Integer getTakestate() {
		return takestate;
	}

	public void setTakestate(Integer takestate) {
		this.takestate = takestate;
	}

	/**
	 * Boxed overload; a call with an int argument picks setMsgtype(int) instead, and only this one
	 * can store null.
	 */
	public void setMsgtype(Integer msgtype) {
		this.msgtype = msgtype;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getAttachfile() {
		return attachfile;
	}

	public void setAttachfile(String attachfile) {
		this.attachfile = attachfile;
	}

	public String getVlength() {
		return vlength;
	}

	public void setVlength(String vlength) {
		this.vlength = vlength;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	private Integer id;
	private String username;
	private String fromusername;
	private String fromnickname;
	private String fromavatar;
	private String tousername;
	private String tonickname;
	private String toavatar;
	private Integer msgtype;// 1文字，2图片，3语音，4文件，5位置，6名片
	private String msgcontent;
	/**
	 * Sort key for compareTo; it must be set on every message that is sorted or compared.
	 */
	private Long time;


	public void setTime(Long time) {
		this.time = time;
	}

	private Integer takestate;// 语音是否播放过

	private String path;// 多媒体消息的路径
	private String vlength;// 语音消息的长度
	private String attachfile;// 文件消息的文件名
	private Integer state;// 状态，1上传成功，2上传中，3上传失败
	private String msgid;
	/**
	 * Initialized to 0 so a new message reports 0 progress rather than null.
	 */
	private Integer progress = 0;
	private String roomname;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFromusername() {
		return fromusername;
	}

	public void setFromusername(String fromusername) {
		this.fromusername = fromusername;
	}

	public String getFromnickname() {
		return fromnickname;
	}

	public void setFromnickname(String fromnickname) {
		this.fromnickname = fromnickname;
	}

	public String getFromavatar() {
		return fromavatar;
	}

	public void setFromavatar(String fromavatar) {
		this.fromavatar = fromavatar;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
	}

	public String getTonickname() {
		return tonickname;
	}

	public void setTonickname(String tonickname) {
		this.tonickname = tonickname;
	}

	public String getToavatar() {
		return toavatar;
	}

	public void setToavatar(String toavatar) {
		this.toavatar = toavatar;
	}

	/**
	 * Unboxes msgtype to int, so msgtype must be set before this is called.
	 */
	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public String getMsgcontent() {
		return msgcontent;
	}

	public void setMsgcontent(String msgcontent) {
		this.msgcontent = msgcontent;
	}

	public Long getTime() {
		return time;
	}

	/**
	 * Lists every field, with null fields printed as "null", for logging and debugging.
	 */
	@Override
	public String toString() {
		return "UserTalk [id=" + id + ", username=" + username + ", fromusername=" + fromusername
				+ ", fromnickname=" + fromnickname + ", fromavatar=" + fromavatar
				+ ", tousername=" + tousername + ", tonickname=" + tonickname + ", toavatar="
				+ toavatar + ", msgtype=" + msgtype + ", msgcontent=" + msgcontent + ", time="
				+ time + ", takestate=" + takestate + ", path=" + path + ", vlength=" + vlength
				+ ", attachfile=" + attachfile + ", state=" + state + ", msgid=" + msgid
				+ ", progress=" + progress + ", roomname=" + roomname + "]";
	}

	/**
	 * Compares by time only, so two messages with equal times return 0 even if everything else
	 * differs. Example: time 1000 against 2000 gives a negative result, so Collections.sort places
	 * the 1000 message first. A null time on either side makes the call fail.
	 */
	@Override
	public int compareTo(UserTalk another) {
		return this.getTime().compareTo(another.getTime());
	}

}
