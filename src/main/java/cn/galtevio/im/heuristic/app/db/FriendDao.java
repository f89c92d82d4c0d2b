/*
 * Reads and writes the friend table, one row per username, in the shared app database. There are
 * two ways to save: saveFriendList inserts only usernames not yet stored, while saveFriend
 * replaces the whole row. getFriendList loads every row and gives each friend a one-letter index
 * header, taken from the nickname or, when there is none, from the username. Chinese characters
 * map to the first letter of their pinyin, and anything outside a–z maps to "#". getFriendByName
 * and isFriend look up a single username.
 */
package cn.galtevio.im.heuristic.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.galtevio.im.heuristic.bean.Friend;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 朋友数据库
 * 
 * 
 */
public class FriendDao {

	/**
	 * DbOpenHelper also builds the friend table from these constants, so renaming one changes the
	 * schema of new installs.
	 */
	public static final String TABLE_NAME = "friend";
	public static final String COLUMN_NAME_ID = "username";
	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";
	public static final String COLUMN_NAME_TEL = "tel";
	public static final String COLUMN_NAME_SEX = "sex";
	public static final String COLUMN_NAME_SIGN = "sign";
	public static final String COLUMN_NAME_FXID = "fxid";
	public static final String COLUMN_NAME_REGION = "region";
	public static final String COLUMN_NAME_BEIZHU = "beizhu";
	public static final String COLUMN_NAME_IS_KOL = "is_kol";
	public static final String COLUMN_NAME_IS_IA = "is_ia";

	private DbOpenHelper dbHelper;

	public FriendDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * name is matched against username, the primary key, so at most one row is found.
	 */
	public Friend getFriendByName(String name) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select * from " + TABLE_NAME + " where "
				+ COLUMN_NAME_ID + "=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
		Friend model = null;
		if (cursor.moveToNext()) {
			model = new Friend();
			// Columns are read by position, tied to the column order in DbOpenHelper's create
			// statement; is_kol and is_ia at positions 8 and 9 are not copied into the model.
			model.setNick(cursor.getString(0));
			model.setAvatar(cursor.getString(1));
			model.setBeizhu(cursor.getString(2));
			model.setFxid(cursor.getString(3));
			model.setRegion(cursor.getString(4));
			model.setSex(cursor.getString(5));
			model.setSign(cursor.getString(6));
			model.setTel(cursor.getString(7));
			model.setUsername(cursor.getString(10));
		}
		cursor.close();
		return model;
	}

	public void saveFriendList(List<Friend> friendList) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db.isOpen()) {

			for (Friend model : friendList) {

				// Rows that already exist are left as they are, so new nick or avatar values for a
				// known username are not written here; saveFriend overwrites instead.
				Cursor cursor = db.rawQuery("select  * from " + TABLE_NAME
						+ " where " + COLUMN_NAME_ID + "=?",
						new String[] { String.valueOf(model.getUsername()) });

				// 判断是否存在如果不存在就插入
				if (!cursor.moveToNext()) {
					ContentValues values = new ContentValues();

					values.put(COLUMN_NAME_ID, model.getUsername());
					// Null fields are left out of the values, so those columns stay NULL in the
					// new row.
					if (model.getNick() != null) {
						values.put(COLUMN_NAME_NICK, model.getNick());
					}
					if (model.getBeizhu() != null)
						values.put(COLUMN_NAME_BEIZHU, model.getBeizhu());
					if (model.getTel() != null)
						values.put(COLUMN_NAME_TEL, model.getTel());
					if (model.getSex() != null)
						values.put(COLUMN_NAME_SEX, model.getSex());
					if (model.getAvatar() != null)
						values.put(COLUMN_NAME_AVATAR, model.getAvatar());
					if (model.getSign() != null)
						values.put(COLUMN_NAME_SIGN, model.getSign());
					if (model.getFxid() != null)
						values.put(COLUMN_NAME_FXID, model.getFxid());
					if (model.getRegion() != null)
						values.put(COLUMN_NAME_REGION, model.getRegion());
					if (model.getIsIA() != null)
						values.put(COLUMN_NAME_IS_IA, model.getIsIA());
					if (model.getIsKol() != null)
						values.put(COLUMN_NAME_IS_KOL, model.getIsKol());
					// The lookup above found no row, so replace acts as a plain insert here.
					db.replace(TABLE_NAME, null, values);
				}
				cursor.close();

			}

		}
	}

	/**
	 * 获取联系人
	 * 
	 * @return
	 */
	public List<Friend> getFriendList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<Friend> list = new ArrayList<Friend>(); 
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
			while (cursor.moveToNext()) {
				Friend model = new Friend();
				String username = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_ID));
				String nick = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_NICK));
				String avatar = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_AVATAR));
				String tel = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_TEL));
				String sign = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_SIGN));
				String sex = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_SEX));
				String region = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_REGION));
				String beizhu = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_BEIZHU));
				String fxid = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_FXID));
				Integer is_kol = cursor.getInt(cursor
						.getColumnIndex(COLUMN_NAME_IS_KOL));
				Integer is_ia = cursor.getInt(cursor
						.getColumnIndex(COLUMN_NAME_IS_IA));

				// 建立模型
				model.setUsername(username);
				model.setNick(nick);
				model.setBeizhu(beizhu);
				model.setFxid(fxid);
				model.setRegion(region);
				model.setSex(sex);
				model.setSign(sign);
				model.setTel(tel);
				model.setAvatar(avatar);
				
				model.setIsKol(is_kol);
				model.setIsIA(is_ia);
				
				String headerName = null;
				// The header comes from the nickname when one is set; otherwise it comes from the
				// username.
				if (!TextUtils.isEmpty(model.getNick())) {
					headerName = model.getNick();
				} else {
					headerName = model.getUsername();
				}
				// These two usernames get an empty header, so they carry no index letter.
				if (username.equals("item_new_friends")) {
					model.setHeader("");
				} else if (username.equals("item_groups")) {
					model.setHeader("");
				} else {
					// 第一个字符是数字时归入#
					if (Character.isDigit(headerName.charAt(0))) {

						// Example: the nick "3D" starts with a digit and gets "#".
						model.setHeader("#");
					} else {
						// The whole name is converted, but only the first letter is kept. Example:
						// "张三" gives "zs", upper-cased "ZS", cut to "Z". "_x" gives "_X", cut to
						// "_", which lower-cased is outside a–z, so the header becomes "#".
						String header = getPinYinHeadChar(headerName)
								.toUpperCase();
						if (header.length() > 1) {
							header = header.substring(0, 1);
						}
						model.setHeader(header);
						char header1 = model.getHeader().toLowerCase()
								.charAt(0);
						if (header1 > 'z' || header1 < 'a') {

							model.setHeader("#");
						}
					}
				}
				list.add(model);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 取字符串中每个字符的拼音首字母
	 * 
	 * @param name
	 * @return
	 */
	public static String getPinYinHeadChar(String name) {
		// pinyin4j returns a character's readings, or null for a character that is not Chinese.
		// The first letter of the first reading is kept, otherwise the character itself. Example:
		// "李a" gives "la", and an empty name gives "".
		String res = "";

		for (int i = 0; i < name.length(); i++) {
			char charAt = name.charAt(i);
			String[] py = PinyinHelper.toHanyuPinyinStringArray(charAt);
			// 取第一个
			if (py != null) {
				res += py[0].charAt(0);
			} else {
				res += charAt;
			}
		}
		return res;
	}

	/**
	 * 删除friend表中所有的好友
	 */
	public void deleteAllFriends() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// A null where clause removes every row of the table.
			db.delete(TABLE_NAME, null, null);
		}
	}

	/**
	 * 删除一个联系人
	 * 
	 * @param username
	 */
	public void deleteContact(String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?",
					new String[] { username });
		}
	}

	

	/**
	 * save friend
	 * 
	 * @param model
	 */
	public void saveFriend(Friend model) {
		// replace deletes any row with the same username and inserts a new one, so a column whose
		// field is null ends up NULL instead of keeping its stored value.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_ID, model.getUsername());
		if (model.getNick() != null)
			values.put(COLUMN_NAME_NICK, model.getNick());
		if (model.getBeizhu() != null)
			values.put(COLUMN_NAME_BEIZHU, model.getBeizhu());
		if (model.getTel() != null)
			values.put(COLUMN_NAME_TEL, model.getTel());
		if (model.getSex() != null)
			values.put(COLUMN_NAME_SEX, model.getSex());
		if (model.getAvatar() != null)
			values.put(COLUMN_NAME_AVATAR, model.getAvatar());
		if (model.getSign() != null)
			values.put(COLUMN_NAME_SIGN, model.getSign());
		if (model.getFxid() != null)
			values.put(COLUMN_NAME_FXID, model.getFxid());
		if (model.getRegion() != null)
			values.put(COLUMN_NAME_REGION, model.getRegion());
		if (model.getIsIA() != null)
			values.put(COLUMN_NAME_IS_IA, model.getIsIA());
		if (model.getIsKol() != null)
			values.put(COLUMN_NAME_IS_KOL, model.getIsKol());
		// The values are built even when the database is not open, but then nothing is written.
		if (db.isOpen()) {
			db.replace(TABLE_NAME, null, values);
		}
	}

	/**
	 * 校验是否为好友
	 * 
	 * @param username
	 */
	public boolean isFriend(String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select 1 from " + TABLE_NAME + " where "
				+ COLUMN_NAME_ID + "=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(username) });
		// Selecting the constant 1 only tests whether a matching row exists; no column value is
		// read.
		boolean exists = cursor.moveToNext();
		cursor.close();
		if (exists) {
			return true;
		}
		return false;
	}
}
