/*
 * Stores chat messages in the user_talk table and reads them back as UserTalk lists. Each read
 * builds SQL with placeholders and passes it to query, which maps every cursor row to a UserTalk
 * and closes the cursor. Single-chat reads share SINGLE_CHAT_WHERE, which binds six values in a
 * fixed order: owner, the single-chat marker, then me/other and other/me for the two directions.
 * Room reads filter only on owner and room id.
 */
package cn.galtevio.im.heuristic.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.UserTalk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the user_talk table (chat messages) created in DbOpenHelper. Every row belongs
 * to the local user in its username column; single chat rows have roomname "single_talk", group
 * rows the room id.
 */
public class UserTalkDao {
	public static final String TABLE_NAME = "user_talk";
	/**
	 * This marker is stored in roomname for one-to-one rows. Group rows hold the room id there
	 * instead, and that is how the queries tell the two kinds apart.
	 */
	private static final String SINGLE_TALK = "single_talk";
	// 单聊双方的消息
	private static final String SINGLE_CHAT_WHERE = " where username=? and roomname=?"
			+ " and ((fromusername=? and tousername=?) or (fromusername=? and tousername=?))";
	// 图片和卡片消息
	private static final String FILE_TYPES = " and msgtype in (2,6)";

	private DbOpenHelper dbHelper;

	public UserTalkDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * 保存消息
	 * 
	 * @return 新消息的id，失败为-1
	 */
	public int saveMessage(UserTalk talk) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", talk.getUsername());
		values.put("fromusername", talk.getFromusername());
		values.put("fromnickname", talk.getFromnickname());
		values.put("fromavatar", talk.getFromavatar());
		values.put("tousername", talk.getTousername());
		values.put("tonickname", talk.getTonickname());
		values.put("toavatar", talk.getToavatar());
		values.put("msgtype", talk.getMsgtype());
		values.put("msgcontent", talk.getMsgcontent());
		values.put("takestate", talk.getTakestate());
		values.put("path", talk.getPath());
		values.put("vlength", talk.getVlength());
		values.put("attachfile", talk.getAttachfile());
		values.put("roomname", talk.getRoomname());
		values.put("msgid", talk.getMsgid());
		values.put("time", talk.getTime());
		// SQLiteDatabase.insert returns the new rowid, or -1 on error. The long is narrowed to int
		// for callers.
		return (int) db.insert(TABLE_NAME, null, values);
	}

	/**
	 * 按id更新消息
	 */
	public void updateMessage(int id, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the columns present in values are changed. Rows are matched on the id column.
		db.update(TABLE_NAME, values, "id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * 删除与某人或某群的全部聊天记录
	 * 
	 * @param username 当前用户
	 * @param toId 单聊对方用户名或群id
	 * @param isRoom 是否群聊
	 */
	public void deleteMessage(String username, String toId, boolean isRoom) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (isRoom) {
			// Removes every row of this room for this owner, whoever sent it.
			db.delete(TABLE_NAME, "username=? and roomname=?", new String[] { username, toId });
		} else {
			// Matches single-chat rows where the other user is either sender or receiver, so both
			// directions are removed. Rows owned by other local users stay.
			db.delete(TABLE_NAME, "username=? and roomname=? and (fromusername=? or tousername=?)",
					new String[] { username, SINGLE_TALK, toId, toId });
		}
	}

	/**
	 * 单聊记录，按时间倒序分页（pageindex 从1开始），并把对方发来的未读消息标为已读（语音除外，播放后才标记）
	 */
	public List<UserTalk> getAndSeeMessageList(String username, String me, String other,
			int pagesize, int pageindex) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Newest first. With pagesize 20, pageindex 1 gives offset 0 (rows 1–20) and pageindex 3
		// gives offset 40 (rows 41–60).
		List<UserTalk> list = query(db, "select * from " + TABLE_NAME + SINGLE_CHAT_WHERE
				+ " order by time desc limit ? offset ?", new String[] { username, SINGLE_TALK, me, other, other, me,
				String.valueOf(pagesize), String.valueOf((pageindex - 1) * pagesize) });
		// The update runs after the read, so the returned rows still carry their earlier
		// takestate. It covers every incoming row from other with takestate 1, not just this page,
		// and leaves msgtype 3 rows at 1.
		ContentValues values = new ContentValues();
		values.put("takestate", 3);
		db.update(TABLE_NAME, values, "username=? and roomname=? and fromusername=? and tousername=?"
				+ " and takestate=1 and msgtype<>3", new String[] { username, SINGLE_TALK, other, me });
		return list;
	}

	/**
	 * 群聊记录，按时间倒序分页（pageindex 从1开始）
	 */
	public List<UserTalk> getRoomMessagesList(String username, String roomId, int pagesize,
			int pageindex) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return query(db, "select * from " + TABLE_NAME + " where username=? and roomname=?"
				+ " order by time desc limit ? offset ?", new String[] { username, roomId,
				String.valueOf(pagesize), String.valueOf((pageindex - 1) * pagesize) });
	}

	/**
	 * 单聊中内容包含关键字的消息（关键字为null时全部）
	 */
	public List<UserTalk> searchMessageList(String username, String me, String other, String keyword) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Results are in ascending time order, unlike the paged lists. A null keyword becomes %%,
		// which matches every non-null msgcontent. Rows whose msgcontent is NULL never match LIKE,
		// and a % or _ inside the keyword acts as a wildcard.
		return query(db, "select * from " + TABLE_NAME + SINGLE_CHAT_WHERE
				+ " and msgcontent like ? order by time", new String[] { username, SINGLE_TALK, me, other, other, me,
				"%" + (keyword == null ? "" : keyword) + "%" });
	}

	/**
	 * 群聊中内容包含关键字的消息（关键字为null时全部）
	 */
	public List<UserTalk> searchRoomMessagesList(String username, String roomId, String keyword) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return query(db, "select * from " + TABLE_NAME + " where username=? and roomname=?"
				+ " and msgcontent like ? order by time", new String[] { username, roomId,
				"%" + (keyword == null ? "" : keyword) + "%" });
	}

	/**
	 * 单聊中的图片和卡片消息，按时间倒序
	 */
	public List<UserTalk> getSingleChatFileMessagesList(String username, String other, String me) {
		// The parameters arrive as (other, me), the reverse of getAndSeeMessageList. They are
		// still bound me first, then other, as SINGLE_CHAT_WHERE expects.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return query(db, "select * from " + TABLE_NAME + SINGLE_CHAT_WHERE + FILE_TYPES
				+ " order by time desc", new String[] { username, SINGLE_TALK, me, other, other, me });
	}

	/**
	 * 群聊中的图片和卡片消息，按时间倒序
	 */
	public List<UserTalk> getRoomChatFileMessagesList(String username, String roomId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return query(db, "select * from " + TABLE_NAME + " where username=? and roomname=?" + FILE_TYPES
				+ " order by time desc", new String[] { username, roomId });
	}

	/**
	 * 会话的最后一条消息，没有则为null
	 */
	public UserTalk getLastUserTalk(String username, Conversation conversation) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<UserTalk> list;
		// toType 2 selects the room query. A null toType falls to the single-chat branch, because
		// equals is called on the constant. In that branch the owner also acts as "me".
		if (Integer.valueOf(2).equals(conversation.getToType())) {
			list = query(db, "select * from " + TABLE_NAME + " where username=? and roomname=?"
					+ " order by time desc limit 1", new String[] { username, conversation.getToId() });
		} else {
			list = query(db, "select * from " + TABLE_NAME + SINGLE_CHAT_WHERE
					+ " order by time desc limit 1", new String[] { username, SINGLE_TALK, username,
					conversation.getToId(), conversation.getToId(), username });
		}
		// With limit 1 the list holds zero or one row.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Reads each column by name, so the mapping does not depend on column order in select *. The
	 * cursor is closed once the last row has been read.
	 */
	private List<UserTalk> query(SQLiteDatabase db, String sql, String[] args) {
		List<UserTalk> list = new ArrayList<UserTalk>();
		Cursor rs = db.rawQuery(sql, args);
		while (rs.moveToNext()) {
			UserTalk talk = new UserTalk();
			talk.setId(rs.getInt(rs.getColumnIndex("id")));
			talk.setUsername(rs.getString(rs.getColumnIndex("username")));
			talk.setFromusername(rs.getString(rs.getColumnIndex("fromusername")));
			talk.setFromnickname(rs.getString(rs.getColumnIndex("fromnickname")));
			talk.setFromavatar(rs.getString(rs.getColumnIndex("fromavatar")));
			talk.setTousername(rs.getString(rs.getColumnIndex("tousername")));
			talk.setTonickname(rs.getString(rs.getColumnIndex("tonickname")));
			talk.setToavatar(rs.getString(rs.getColumnIndex("toavatar")));
			talk.setMsgtype(rs.getInt(rs.getColumnIndex("msgtype")));
			talk.setMsgcontent(rs.getString(rs.getColumnIndex("msgcontent")));
			talk.setTakestate(rs.getInt(rs.getColumnIndex("takestate")));
			talk.setPath(rs.getString(rs.getColumnIndex("path")));
			talk.setVlength(rs.getString(rs.getColumnIndex("vlength")));
			talk.setAttachfile(rs.getString(rs.getColumnIndex("attachfile")));
			talk.setRoomname(rs.getString(rs.getColumnIndex("roomname")));
			talk.setMsgid(rs.getString(rs.getColumnIndex("msgid")));
			talk.setTime(rs.getLong(rs.getColumnIndex("time")));
			list.add(talk);
		}
		rs.close();
		return list;
	}
}
