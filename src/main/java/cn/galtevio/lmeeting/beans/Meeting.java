package cn.galtevio.lmeeting.beans;

/** A class room (meeting); ClassRoomDetailActivity keeps the meeting info reply in its own fields. */
public class Meeting {
}
