package cn.galtevio.lmeeting.beans;

/** A class room (meeting) as MyServerUtil.getMeetingInfo describes it. */
public class Meeting {
	public String id;
	public String roomId;
	public String title;
	public String number;
	public String startTime;
	public int duration;
	public int status;
}
