/*
 * Fixed marker strings placed in chat message bodies: media signs for voice, file, picture and
 * card content, a receipt marker, and command strings for friend requests, room membership changes
 * and room talk control. Each is a compile-time constant, so its text is copied into every class
 * that reads it, and changing a value means recompiling those classes.
 */
package cn.galtevio.im.heuristic.constant;

public class ChatCodeConstant {
	/**
	 * Its value starts with '!>', while the room talk commands start with '!<', so the two
	 * families already differ at the second character.
	 */
	public final static String RECEIPT_MESSAGE = "!>RECEIPT<";

	/**
	 * All four media signs share the form '<word_YY>' and differ only in the word before the
	 * suffix.
	 */
	public final static String VOICE_SIGN = "<voice_YY>";
	public final static String FILE_SIGN = "<file_YY>";
	public final static String PIC_SIGN = "<picture_YY>";
	public final static String CARD_SIGN = "<card_YY>";

	/*---------------------------单聊发送指令---------------------------*/
	public final static String REQUEST_TO_BE_FRIEND = "#REQUESTFRIEND#"; // 请求加为好友
	/**
	 * Single-chat commands wrap one run-together word in '#' at both ends, with no separator
	 * inside the word.
	 */
	public final static String BECOME_FRIEND = "#BECOMEFRIEND#"; // 成为好友信息
	public final static String AGREE_TO_BE_FRIEND = "#AGREEFRIEND#"; // 同意加为好友
	public final static String REJECT_TO_BE_FRIEND = "#REJECTFRIEND#"; // 拒绝加为好友
	public final static String DELETE_FRIEND = "#DELETEFRIEND#"; // 互删好友
	public final static String REQUEST_ADD_INVESTMENT_ADVISER = "#REQUESTADDINVESTMENTADVISER#"; // 加IA好友请求
	public final static String REQUEST_JOIN_ROOM = "#REQUESTJOINROOM#"; // 加入房间请求
	public final static String REQUEST_JOIN_ROOM_ARGEE = "#REQUESTJOINROOMARGEE#"; // 同意加入房间请求
	public final static String REQUEST_JOIN_ROOM_REJECT = "#REQUESTJOINROOMREJECT#"; // 拒绝加入房间请求
	public final static String REQUEST_TEMP_CHAT = "#REQUESTTEMPCHAT#"; // 发起临时会话
	public final static String REQUEST_RECOMMEND_FRIEND = "#REQUESTRECOMMENDFRIEND#"; // 请求推荐好友

	/*---------------------------房间成员变动指令---------------------------*/
	public final static String JOIN_ROOM_NOTICE = "#JOINROOMNOTICE#"; // 加入房间通知
	/**
	 * Membership commands use the same '#word#' form as the single-chat commands, so the two
	 * groups can only be told apart by the word itself.
	 */
	public final static String BE_INVITED_JOIN_ROOM = "#BEINVITEDJOINROOM#"; // 被邀请加入房间通知
	public final static String INVITED_JOIN_ROOM_ARGEE = "#INVITEDJOINROOMARGEE#"; // 同意邀请加入房间通知
	public final static String INVITED_JOIN_ROOM_REJECT = "#INVITEDJOINROOMAREJECT#"; // 拒绝邀请加入房间通知
	public final static String INVITED_JOIN_ROOM_ARGEE_RETURN = "#INVITEDJOINROOMARGEERETURN#"; // 同意邀请加入房间通知返回

	/*---------------------------房间聊天指令---------------------------*/
	public final static String ROOM_USER_TALK = "!<ROOM!USER!TALK#"; // 真人讲话
	/**
	 * Room talk commands start with '!<', use '!' between words and end with one '#'; no value in
	 * this group is a prefix of another, so a starts-with test picks exactly one.
	 */
	public final static String ROOM_USER_NO_TALK = "!<ROOM!USER!NO!TALK#"; // 真人禁麦
	public final static String ROOM_TALK = "!<ROOM!TALK#"; // 允许讲话
	public final static String ROOM_NO_TALK = "!<ROOM!NO!TALK#"; // 全员禁麦
	public final static String ROOM_NEW_NOTICE = "!<ROOM!NEW!NOTICE#"; // 新的公告
}
