/*
 * Stores and reads rows of the conversation table in the shared app database, one row per
 * conversation keyed by cid, with from and to ids, a type and a last-activity time. save writes a
 * row only when both ids are set and, for type 1, only when the peer is in the friend table, which
 * it checks through a FriendDao. isExistConversation handles a pair that is already stored and
 * refreshes its time. The list queries return rows newest first by that time, and the deletes run
 * as plain SQL with no open check.
 */
package cn.galtevio.im.heuristic.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.Friend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConversationDao {
	private DbOpenHelper dbHelper;
	/**
	 * Used only by save, to check that the peer of a type 1 conversation is a saved friend.
	 */
	private FriendDao dao;

	public ConversationDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
		dao=new FriendDao(context);
	}

	/**
	 * Returns "" when either id is empty. Returns "-1" when the peer of a type 1 conversation is
	 * not in the friend table, when the database is not open, or when the insert fails. Otherwise it returns the new row
	 * id as a string.
	 */
	public String save(Conversation convsersation) {

		if (StringUtils.isEmpty(convsersation.getFromId())
				|| StringUtils.isEmpty(convsersation.getToId())) {
			return "";
		}
		String id = "-1";
		// getToType is an object here, since equals is called on it, so it must not be null.
		if (convsersation.getToType().equals(1)) {
			Friend friend = dao.getFriendByName(convsersation.getToId());
			if (friend == null) {
				return id;
			}
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("cid",convsersation.getCid());
			values.put("from_id", convsersation.getFromId());
			values.put("to_id", convsersation.getToId());
			// The conversation's type goes into the from_type column; getUserConversations reads
			// it back into toType, and getRoomConversations filters on it for type 2.
			values.put("from_type", convsersation.getToType());
			values.put("last_time", convsersation.getLastTime());
			long rowId = db.insert("conversation", null, values);
			// The select returns the last inserted row id once for every row in the table, and
			// only the first is read. Because cid is a TEXT primary key, this value is SQLite's
			// internal rowid, not the cid.
			Cursor rs = db.rawQuery(
					"select last_insert_rowid() from conversation", null);
			if (rowId != -1 && rs.moveToFirst()) {
				id = rs.getString(0);
			}
			rs.close();
		}
		return id;
	}
	/**
	 * 
	 * @param fromId
	 * @param toId
	 * @return 更新true,新增false
	 */
	public boolean isExistConversation(String fromId,
			String toId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isExsit = false;
		if (db.isOpen()) {
			// 先查询该对话是否存在
			String sql = Conversation.getSelectByFromAndToSQL(fromId, toId);
			Cursor rs = db.rawQuery(sql, null);
			// The method needs a returned row whose first column is non-empty, and it takes cid
			// from that same row, so the SQL built by getSelectByFromAndToSQL must include the cid
			// column.
			if (rs.moveToNext()&&StringUtils.isNotEmpty(rs.getString(0))) {//存在的情况下更新时间
				ContentValues values = new ContentValues();
				// last_time becomes the current epoch milliseconds, which moves this conversation
				// to the top of getUserConversations.
				values.put("last_time", new Date().getTime());
				db.update("conversation", values,
						"cid=?", new String[] { rs.getString(rs.getColumnIndex("cid")) });
				isExsit =true;
			}
			rs.close();
		}
		return isExsit;
	}
	public List<Conversation> getUserConversations(String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select con.* "
				+ "from conversation con " + "where con.from_id = ? "
				+ " order by last_time desc";
		Log.i("sql",sql);
		// userId is bound as the only parameter; rows come back by descending last_time, newest
		// first.
		Cursor rs = db.rawQuery(sql, new String[] { String.valueOf(userId) });
		List<Conversation> conversations = new ArrayList<Conversation>();
		while (rs.moveToNext()) {
			Conversation cv = new Conversation();
			cv.setCid(rs.getString(rs.getColumnIndex("cid")));
			cv.setFromId(rs.getString(rs.getColumnIndex("from_id")));
			cv.setToId(rs.getString(rs.getColumnIndex("to_id")));
			cv.setToType(rs.getInt(rs.getColumnIndex("from_type")));
			cv.setLastTime(rs.getLong(rs.getColumnIndex("last_time")));
			conversations.add(cv);
		}
		rs.close();
		return conversations;
	}
	/**
	 * 删除指定cid的对话
	 * 
	 * @param cid
	 */
	public void delete(String cid) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.execSQL("delete from conversation where cid=?",
				new Object[] { String.valueOf(cid) });
	}
	/**
	 * 删除指定to_id的对话
	 * 
	 * @param id
	 */
	public void deleteByToId(String id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.execSQL("delete from conversation where to_id=?",
				new Object[] { String.valueOf(id) });
	}
	public void deleteAll() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.execSQL("delete from conversation");
	}
	/**
	 * 获取最近的三个群聊对话
	 * 
	 * @param userId
	 * @return
	 */
	public List<String> getRoomConversations(String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// "limit 0,3" skips no rows and keeps at most three; each type 2 row is returned as its
		// to_id, newest first.
		String sql = "select con.* "
				+ "from conversation con "
				+ "where con.from_id = ?"
				+ " and con.from_type = 2"
				+ " order by last_time desc limit 0,3";
		Cursor rs = db.rawQuery(sql, new String[] { String.valueOf(userId) });
		List<String> roomIds = new ArrayList<String>();
		while (rs.moveToNext()) {
			String roonId = rs.getString(rs.getColumnIndex("to_id"));
			roomIds.add(roonId);
		}
		rs.close();
		return roomIds;
	}

}
