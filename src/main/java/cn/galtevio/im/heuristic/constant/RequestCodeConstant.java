/*
 * Integer codes, one per server operation, grouped by feature under a mostly shared range: user
 * info in the 1000s, rooms in the 1200s, profile edits in the 2000s, topics and cards in the
 * 3000s, contacts in the 4000s, messages in the 5000s and friend groups in the 7000s. No two
 * fields share a value, so all of them can be case labels in one switch. The grouping is loose,
 * since some codes sit outside their group's range, so only the number, not the heading,
 * identifies an operation.
 */
package cn.galtevio.im.heuristic.constant;

public class RequestCodeConstant {
	// 用户信息相关
	public final static int REGISTER_VALIDATE = 1000;//注册输入手机验证码验证
	/**
	 * User info codes run from 1000 to 1006 in steps of one.
	 */
	public final static int ADD_USER_EX_INFO = 1001;//添加用户扩展信息
	public final static int GET_USER_EX_INFO = 1002;//获取用户扩展信息
	public final static int GET_USERS_BY_USERNAME = 1003;//通过 username 数组获取 User 信息list
	public final static int UPDATE_OPENFIRE_PASSWORD = 1004;//更新用户openfire密码
	public final static int CHECK_OPENFIRE_PASSWORD = 1005;//验证用户登录密码
	public final static int ADD_ROLE_USER_INFO = 1006;//添加用户角色信息
	
	//城市层级参数配置
	public final static int GET_CITY_LIST = 1100;//获取城市名称列表
	public final static int GET_CITY_INFO = 1101;//获取城市信息数据
	
	
	

	//禁言规则
	public final static int SILENCE_USER = 1111;//添加禁言用户(包含禁言房间的所有体验用户)
	/**
	 * Silence codes are 1111, 1122 and 1123, so the query codes follow the add code with a gap.
	 */
	public final static int GET_USER_SILENCE = 1122;//查询禁言用户
	public final static int GET_ROOM_SILENCE = 1123;//查询房间所有禁言用户
	
	

	//房间
	public final static int GET_ALL_ROOM_LIST = 1220;//获取找到的房间列表
	/**
	 * GET_ALL_ROOM_LIST above is 1220, while the rest of the room group runs from 1203 to 1213, so
	 * a check over that run does not include it.
	 */
	public final static int GET_MYROOM_LIST = 1203;//获取我的群组
	public final static int GET_ROOM_MEMBERS_BY_ROOMID  = 1204;//通过房间id获取成员
	public final static int GET_ROOM_BY_ROOMNAME  = 1205;//通过房间名获取房间
	public final static int GET_ROOM_USERINFO  = 1206;//拉取群组信息
	public final static int LEAVE_ROOM  = 1207;//离开群组
	public final static int UPDATE_ROOM_NATURALNAME_SUBJECT  = 1208;//修改会议的naturalName、subject
	public final static int SELECT_MYROOM_TOGGLE_STATUS  = 1209;//查看我的群组toggle状态
	public final static int UPDATE_MYROOM_TOGGLE_STATUS  = 1210;//修改我的群组toggle状态
	public final static int SELECT_ROOM_SETTING_STATUS  = 1211;//查看我的群组设置状态
	public final static int SELECT_ALL_TOGGLE_STATUS  = 1212;//查看全部toggle状态
	public final static int UPDATE_ROOM_SETTING_STATUS = 1213;//修改我的群组设置状态
	
	// 添加用户自定义分组
	public final static int ADD_FRIEND_GROUP = 7020;// 添加通讯树分组；
	/**
	 * In this group the tens digit gives the action: 701x reads, 702x adds, 7033 updates and 7040
	 * deletes.
	 */
	public final static int ADD_GROUP_MEMBERS = 7022;// 添加内容信息；
	public final static int GET_GROUP_NAME = 7010;// 拉取自定义组名称信息；
	public final static int GET_GROUP_DETAIL = 7012;// 拉取自定义组信息；
	public final static int DELETE_FRIEND_GROUP = 7040; // 删除指定朋友分组；
	public final static int UPDATE_FRIEND_GROUP = 7033; // 修改指定分组名称；

	// 个人资料修改 2000
	public static final int UPDATE_USER_NICK_NAME = 2001;
	/**
	 * One code per profile field, 2001 to 2007.
	 */
	public static final int UPDATE_USER_ACCOUNT = 2002;
	public static final int UPDATE_USER_SEX = 2003;
	public static final int UPDATE_USER_REGION = 2004;
	public static final int UPDATE_USER_AUTOGRAPH = 2005;
	public static final int UPDATE_USER_IMG = 2006;
	public static final int UPDATE_USER_CHAT_SETTING = 2007;
	/**
	 * Select takes 2011 and update takes 2010, the reverse of their declaration order.
	 */
	public static final int SELECT_RECEIVE_SETTING = 2011;//查看好友非好友聊天设置
	public static final int UPDATE_RECEIVE_SETTING = 2010;//修改好友非好友聊天设置

	public final static int GET_APP_SEARCH = 2022;//用户搜索
	
	/**
	 * 2200 agrees and 2201 refuses.
	 */
	public static final int AGREED_TO_ADVISER = 2200;//同意成为IA
	public static final int REFUSE_TO_ADVISER = 2201;//拒绝成为IA

	// ORG 1300
	public static final int ADD_K = 1300;
	
	//org
	public static final int LIST_FOLLOW = 1750;
	/**
	 * Follow actions use 1700 and 1701, and the listing and count codes use 1750, 1751 and 1755.
	 */
	public static final int LIST_FANS = 1751;
	public static final int FOLLOW = 1700;
	public static final int CANCEL_FOLLOW = 1701;
	public static final int GET_FANS_AND_FOLLOW_NUM = 1755;
	
	/**
	 * A five-digit code, outside every other group's range.
	 */
	public static final int PHONE_NUMBER_VERIFY = 14000;
	
	//我的ia
	public static final int UPDATE_MY_ADVISER = 1800;
	/**
	 * These codes are spread over 1401 to 1800 rather than one block.
	 */
	public static final int GET_DEPARTMENT_IA = 1401;//获取部门下的IA
	public static final int DELETE_ADVISER = 1411;//删除我的IA
	public static final int SELECT_MY_ORG = 1770;//获取已选择的org列表
	
	public static final int GET_DEPARTMENT_NAME = 1450;//通过部门组织id获取部门名称
	
	// 通讯录好友处理 4000
	public static final int GET_FRIEND_LIST = 4101;
	/**
	 * Friend codes use 41xx, while friend request codes use 40xx in the order add 4001, get 4002,
	 * delete 4003, update 4004.
	 */
	public static final int ADD_FRIEND = 4102;
	public static final int DELETE_FRIEND = 4103;
	public static final int GET_FRIEND_REQUEST = 4002;
	public static final int ADD_FRIEND_REQUEST = 4001;
	public static final int DELETE_FRIEND_REQUEST = 4003;
	public static final int UPDATE_FRIEND_REQUEST = 4004;

	// 聊天消息处理 5000
	public static final int GET_MESSAGE_REQUEST = 5000;
	/**
	 * 5000 fetches messages, 5001 only unread ones, and 5010 marks messages as read.
	 */
	public static final int GET_UNREAD_MESSAGE_REQUEST = 5001;

	public static final int UPDATE_ALREADY_READ = 5010;
	
	/**
	 * Five digits, apart from the 5000-range message codes.
	 */
	public static final int GET_LOST_MSG = 20001;
	
//----------------------------------------------------------------------社区----------------------------------------------
	//首页
	public static final int GET_HOME_DATA = 10000;
	/**
	 * Home page codes start at 10000.
	 */
	public static final int GET_HOT_CARD = 10001;
	
	//图文信息处理相关
	public static final int INSERT_USER_TOPIC = 3001;
	/**
	 * Topic and card codes run from 3001 to 3014, with COMMENT_MY_TOPIC at 3011 declared before
	 * SELECT_CARD_BY_ID at 3010.
	 */
	public static final int SELECT_USER_TOPIC = 3002;
	public static final int SELECT_USER_CARD = 3003;
	public static final int SELECT_USER_CARD_TEXT = 3004;
	public static final int SELECT_MY_TOPIC = 3005;
	public static final int SELECT_MY_TOPIC_IMG = 3006;
	public static final int AGREE_MY_TOPIC = 3007;
	public static final int INITIAL_MY_TOPIC = 3008;
	public static final int COLLECT_MY_TOPIC = 3009;
	public static final int COMMENT_MY_TOPIC = 3011;
	public static final int SELECT_CARD_BY_ID = 3010;
	public static final int SELECT_CARD_BY_IDS = 3014;
	public static final int TOPIC_COLLECT_LIST = 3012;
	public static final int TOPIC_DELETE = 3013;
	
	// 读进度表卡片
	public static final int UPDATE_READ_CARD = 6060;
	
	// 找文章
	public static final int COLLECT_MY_ARTICLE = 3099;
	/**
	 * Article codes use 3091, 3099 and 3100, after the topic block.
	 */
	public static final int DELETE_CARD_BY_ID = 3091;
	public static final int FIND_COLLECT_ARTICLE = 3100;

	// 通过URL添加文章卡片；
	public final static int ADD_CARD_BY_URL = 3016;
	
	// 按类别查询收藏
	public static final int SELECT_BY_CATEGORY = 2009;
	
	/**
	 * Cancelling a collection is 3019, apart from COLLECT_MY_TOPIC at 3009.
	 */
	public static final int CANCEL_COLLECT_TOPIC = 3019;
	// 发现发布者卡片搜索
	public static final int SELECT_PUBLISHER_CARD = 3020;
	

	/**
	 * 11001 gets and 11002 updates a department description.
	 */
	public final static int GET_DEPARTMENT_DESC = 11001;
	public final static int UPDATE_DEPARTMENT_DESC = 11002;
	
	/**
	 * A five-digit code, separate from the 5000-range message codes.
	 */
	public final static int GET_UNREAD_COUNT = 12001;//获取未读数
}
