package cn.galtevio.im.heuristic.app.table;

public class Conversation {

	public static final String TABLE_NAME = "conversation";

	public static final String COLUMN_ID = "cid";
	public static final String COLUMN_FROM_ID = "from_id";
	public static final String COLUMN_TO_ID = "to_id";
	/**
	 * This constant maps toType onto the from_type column, so queries by this name read and write
	 * from_type.
	 */
	public static final String COLUMN_TO_TYPE = "from_type";
	public static final String COLUMN_LAST_TIME = "last_time";

	/**
	 * cid is the primary key, so inserting a row whose cid already exists fails.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ "cid TEXT PRIMARY KEY," +
			"from_id TEXT," +
			"to_id TEXT," +
			"from_type INTEGER," +
			"last_time BIGINT" +
			")";

	private String cid;
	private String fromId;
	private String toId;
	private Integer toType;
	private Long lastTime;

	/**
	 * @return the cid
	 */
	public String getCid() {
		return cid;
	}

	/**
	 * @param cid the cid to set
	 */
	public void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * @return the fromId
	 */
	public String getFromId() {
		return fromId;
	}

	/**
	 * @param fromId the fromId to set
	 */
	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	/**
	 * @return the toId
	 */
	public String getToId() {
		return toId;
	}

	/**
	 * @param toId the toId to set
	 */
	public void setToId(String toId) {
		this.toId = toId;
	}

	/**
	 * @return the toType
	 */
	public Integer getToType() {
		return toType;
	}

	/**
	 * @param toType the toType to set
	 */
	public void setToType(Integer toType) {
		this.toType = toType;
	}

	/**
	 * @return the lastTime
	 */
	public Long getLastTime() {
		return lastTime;
	}

	/**
	 * @param lastTime the lastTime to set
	 */
	public void setLastTime(Long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * toType and lastTime go in unquoted, so a null for either becomes SQL NULL.
	 */
	public static String getInsertSQL(String cid, String fromId, String toId, Integer toType, Long lastTime) {
		return "insert into " + TABLE_NAME + "(" + COLUMN_ID + "," + COLUMN_FROM_ID + "," + COLUMN_TO_ID + "," + COLUMN_TO_TYPE
				+ "," + COLUMN_LAST_TIME + ") values('" + escape(cid) + "','" + escape(fromId) + "','" + escape(toId) + "'," + toType + "," + lastTime
				+ ")";
	}

	public static String getSelectByIdSQL(String cid) {
		return "select * from " + TABLE_NAME + " where " + COLUMN_ID + "='" + escape(cid) + "'";
	}

	/**
	 * Both ids must match exactly; the row is not found with the ids swapped.
	 */
	public static String getSelectByFromAndToSQL(String fromId, String toId) {
		return "select * from " + TABLE_NAME + " where " + COLUMN_FROM_ID + "='" + escape(fromId) + "' and " + COLUMN_TO_ID + "='" + escape(toId)
				+ "'";
	}

	// doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
