/*
 * Shared constants for the client: broadcast action names, request codes passed between screens,
 * local storage folders, separators for joining lists into one string, and integer codes for chat
 * types, message kinds and states, region levels, QR code kinds, image sizes and task results.
 * Every field is a compile-time constant, so its value is copied into each class that reads it.
 * Several groups reuse the same integers, so a code only has meaning together with the group it is
 * read from.
 */
package cn.galtevio.im.heuristic.constant;

public class CommonConstant {
	/**
	 * 广播
	 */
	public static final String BROADCAST_NEW_MESSAGE = "broadcast_new_message";// 返回新消息广播
	public static final String BROADCAST_SERVER_ERROR = "broadcast_server_error";// 服务器接口返回异常广播
	public static final String BROADCAST_FRESH_ADVISER = "broadcast_fresh_adviser";// 刷新我的IA列表
	public static final String BROADCAST_FRIEND_CHANGED = "broadcast_friend_changed";// 好友变动广播
	/**
	 * 数据前缀
	 */
	public static final String DATA_SERVER_ERROR = "data_server_error";
	
	/**
	 * 错误标记
	 */
	public final static String OPENFIRE_ERROR = "openfire_error";// openfire服务器错误
	
	public static final String CALLBACK_USERNAME = "admin_callback";
	/**
	 * 101 and 102 are also the values of FRIEND_REQUEST_AGREE_CODE and FRIEND_REQUEST_REJECT_CODE,
	 * so those pairs cannot be separate case labels in one switch statement.
	 */
	public static final int REQUEST_CHOOSE_FANS = 101;//选择粉丝列表
	public static final int REQUEST_CHOOSE_GROUP = 102;//选择分组
	public static final int FRIEND_REQUEST_CODE = 100;
	public static final int FRIEND_REQUEST_AGREE_CODE = 101;
	public static final int FRIEND_REQUEST_REJECT_CODE = 102;
	public static final int FRIEND_MESSAGE_CODE = 200;//好友信息页面
	public static final int ROOM_CHAT_REQUEST_CODE = 201;//群聊信息页面
	public static final int TEMP_CHAT_REQUEST_CODE = 202;//临时聊天界面
	
	public static final int ADVISER_REQUEST_CODE = 390;//详细资料返回
	/**
	 * Equal to ADVISER_REQUEST_CODE, both 390, so a handler receiving 390 cannot tell the two
	 * apart from the code alone.
	 */
	public static final int RECOMMEND_FRIEND_CODE = 390;//推荐好友返回
	
	/**
	 * Each folder path ends in '/', so a file name can be appended straight onto it.
	 */
	public final static String TEMP_IMG_URL = "/sdcard/LIM/temp/";
	public static final String LOCAL_IMG_URL = "/sdcard/LIM/img/";
	public static final String LOCAL_AVATAR_URL = "/sdcard/LIM/avatar/";
	public static final String LOCAL_VOICE_URL = "/sdcard/LIM/voice/";
	public static final String LOCAL_FILE_URL = "/sdcard/LIM/file/";
	public static final int SIZE_USER_AVATAR = 600; 
	public final static String SINGLE_TALK = "single_talk";

	public final static int CHATTYPE_SINGLE = 1;
	public final static int CHATTYPE_GROUP = 2;
	public final static int CHATTYPE_ADVISER = 3;
	
	public static final String FRIEND_TYPE_ONLY_ME = "onlyMe";
	public static final String FRIEND_TYPE_ONLY_FRIEND = "onlyFriends";
	public static final String FRIEND_TYPE_ONLY_FANS = "onlyFans";
	public static final String FRIEND_TYPE_ALL_USER = "allUser";
	public static final String FRIEND_TYPE_WHO_NO_SEE = "whoNoSee";
	public static final String FRIEND_TYPE_WHO_CAN_SEE = "whoCanSee";

	/**
	 * SEPARATOR_USERNAME and SEPARATOR_IMG are both ';', so a single name or image path must not
	 * contain ';' itself, or splitting the joined string gives extra parts.
	 */
	public static final String SEPARATOR_USERNAME = ";";
	public static final String SEPARATOR_IMG = ";";
	public static final String SEPARATOR_NOTICE_USER = "<&%]";
	/**
	 * '|' and '$' are regex metacharacters, so passing this string raw to String.split does not
	 * split on it; 'a|$|b' only becomes [a, b] when the separator is quoted with Pattern.quote.
	 */
	public static final String SEPARATOR_CHAT_MSG = "|$|";
	
	/**REGION_TYPE*/
	public static final int REGION_TYPE_PROVINCE = 1;
	/**
	 * Levels run from 1 for province to 3 for area.
	 */
	public static final int REGION_TYPE_CITY = 2;
	public static final int REGION_TYPE_AREA = 3;
	
	/**MSSAGE_TYPE*/
	public static final int MSSAGE_TYPE_WORD = 0;
	/**
	 * Message kinds run without gaps from 0 for text to 6 for card.
	 */
	public static final int MSSAGE_TYPE_MAP = 1;
	public static final int MSSAGE_TYPE_IMG = 2;
	public static final int MSSAGE_TYPE_VOICE = 3;
	public static final int MSSAGE_TYPE_VIDEO = 4;
	public static final int MSSAGE_TYPE_FILE = 5;
	public static final int MSSAGE_TYPE_CARD = 6;
	
	/**MSSAGE_STATE*/
	public static final int MSSAGE_STATE_SENDING = 0;
	/**
	 * Message states run 0 to 3, with 2 marking a failed send.
	 */
	public static final int MSSAGE_STATE_SEND_SUCCESS = 1;
	public static final int MSSAGE_STATE_SEND_ERROR = 2;
	public static final int MSSAGE_STATE_SEND_READED = 3;
	

	/**QRCODE_TYPE*/
	public static final int QRCODE_TYPE_ROOM = 1200;
	/**
	 * QR code kinds are not consecutive (1200, 2 and 4000), so they cannot serve as array indexes.
	 */
	public static final int QRCODE_TYPE_CARD = 2;
	public static final int QRCODE_TYPE_FRIEND = 4000;
	

	public static final int IMG_TYPE_ORIG = 0;
	public static final int IMG_TYPE_BIG = 1;
	public static final int IMG_TYPE_SMALL = 2;
	public static final int IMG_MAX_PIXELS = 1280; 
	

	/*---------------------------赞同和收藏---------------------------*/
	public final static int AGREE_USER_TOPIC = 1;//赞同Topic
	/**
	 * Topic action codes are 1, 0, 3 and 4 and the dialog codes are 7 and 8; 2, 5 and 6 are not
	 * used in this group.
	 */
	public final static int DISAGREE_USER_TOPIC = 0;//取消赞同Topic
	public final static int COLLECT_USER_TOPIC = 3;//收藏Topic
	public final static int DISCOLLECT_USER_TOPIC = 4;//取消收藏Topic
	public final static int CLOSE_DIALOG = 7;//关闭对话框
	public final static int OPEN_DIALOG = 8;//打开对话框

	// 异步任务返回执行结果
	public final static int ERROR = -1;//出错
	/**
	 * FINLISHED and INIT are both 0, so a result of 0 means either depending on the task; ERROR is
	 * -1 and COMPLETED through COMPLETED_SIX run 1 to 6.
	 */
	public final static int FINLISHED = 0;//结束
	public final static int INIT = 0;//初始状态
	public final static int COMPLETED = 1;//完成状态
	public final static int COMPLETED_TWO = 2;//完成状态2
	public final static int COMPLETED_THREE = 3;//完成状态3
	public final static int COMPLETED_FOUR = 4;//完成状态4
	public final static int COMPLETED_FIVE = 5;//完成状态5
	public final static int COMPLETED_SIX = 6;//完成状态6
	
	public final static String IS_AUTO_LOGIN = "is_auto_login";
}
