/*
 * Creates and upgrades a single SQLite database file that the app's data-access classes share
 * through one process-wide helper. getInstance builds the helper lazily from the application
 * context, and onCreate makes five tables on a fresh install. onUpgrade only adds the user_talk
 * username column when it is missing. closeDB closes the connection and drops the instance, so the
 * next getInstance call opens a new helper.
 */
package cn.galtevio.im.heuristic.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open of an existing
	 * file; onUpgrade adds only the username column, whatever the version step.
	 */
	private static final int DATABASE_VERSION = 4;
	private static DbOpenHelper instance;

	/**
	 * Column order matters: FriendDao.getFriendByName reads columns by position and expects nick
	 * through tel at 0 to 7, is_kol and is_ia at 8 and 9, and username at 10.
	 */
	private final static String USERNAME_TABLE_CREATE = "CREATE TABLE "
			+ FriendDao.TABLE_NAME + " ("
			+ FriendDao.COLUMN_NAME_NICK+ " TEXT, "
			+ FriendDao.COLUMN_NAME_AVATAR + " TEXT, "
			+ FriendDao.COLUMN_NAME_BEIZHU + " TEXT, "
			+ FriendDao.COLUMN_NAME_FXID + " TEXT, "
			+ FriendDao.COLUMN_NAME_REGION + " TEXT, "
			+ FriendDao.COLUMN_NAME_SEX + " TEXT, "
			+ FriendDao.COLUMN_NAME_SIGN + " TEXT, "
			+ FriendDao.COLUMN_NAME_TEL + " TEXT, "
			+ FriendDao.COLUMN_NAME_IS_KOL + " INTEGER, "
			+ FriendDao.COLUMN_NAME_IS_IA + " INTEGER, "
			+ FriendDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY);";

	// 新的朋友表
	private static final String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE new_friends_msgs ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "username TEXT, "
            + "groupid TEXT, "
            + "groupname TEXT, "
            + "reason TEXT, "
            + "status INTEGER, "
            + "isInviteFromMe INTEGER, "
            + "time TEXT); ";
	
	//置顶用户
	private static final String TOPUSER_TABLE_CREATE = "CREATE TABLE top_user ("
			+ "time TEXT, "
            + "is_group TEXT, "
            + "username TEXT PRIMARY KEY);";

	// 用户说说列表
	private static final String USERTALK_TABLE_CREATE = "CREATE TABLE user_talk ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "username TEXT, "
            + "fromusername TEXT, "
            + "fromnickname TEXT, "
            + "fromavatar TEXT, "
            + "tousername TEXT, "
            + "tonickname TEXT, "
            + "toavatar TEXT, "
            + "msgtype INTEGER, "
            + "msgcontent TEXT, "
            + "takestate INTEGER, "
            + "path TEXT, "
            + "vlength TEXT, "
            + "attachfile TEXT, "
            + "roomname TEXT, "
            + "msgid TEXT, "
            + "time TEXT); ";

	/**
	 * Applied by onUpgrade for every upgrade, whatever the old version was, when the column is missing.
	 */
	private final static String USERTALK_TABLE_ADD_COLUMN_USERNAME = "ALTER TABLE user_talk ADD COLUMN username TEXT;";
	// 对话表
	private static final String CONVERSATION_TABLE_CREATE = "CREATE TABLE conversation"
			+ " ("
			+ "cid TEXT PRIMARY KEY,"
			+ "from_id TEXT,"
			+ "to_id TEXT,"
			+ "from_type INTEGER,"
			+ "last_time BIGINT)";
	private DbOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {

		if (instance == null) {
			// Only the application context is kept, so the shared helper does not hold on to the
			// caller's Activity.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
		db.execSQL(TOPUSER_TABLE_CREATE);
		db.execSQL(USERTALK_TABLE_CREATE);
		db.execSQL(CONVERSATION_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The hasColumn check lets this run from any older version, including one that already has
		// the column, without issuing an ALTER for a column that exists.
		if (oldVersion < newVersion && !hasColumn(db, "user_talk", "username")) {
			db.execSQL(USERTALK_TABLE_ADD_COLUMN_USERNAME);
		}
	}

	private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		// Each row of the table_info result describes one column, and its "name" field is compared
		// to the requested column ignoring case.
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
					return true;
				}
			}
			return false;
		} finally {
			cursor.close();
		}
	}
	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		// A failure to close is printed and ignored, and instance is cleared either way.
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}
	private static String getUserDatabaseName() {
		// The name is fixed and not derived from any account, so all tables live in this one file.
		return "qishi.db";
	}

	

}
