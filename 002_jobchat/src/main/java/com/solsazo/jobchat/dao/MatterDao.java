/*
 * Maps Matter objects to rows of the MATTER SQLite table and back for greenDAO's AbstractDao,
 * which drives inserts, loads, updates and key handling through these overrides. The Properties
 * ordinals, the CREATE TABLE column order, the bind indices in bindValues and the cursor offsets
 * in readEntity all describe the same sixteen columns in the same order. Matter's full constructor
 * takes its arguments in that order too. MatterContentProvider works on the same table through
 * TABLENAME and the Id column name, so those two names are shared with it.
 */
package com.solsazo.jobchat.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * 事项表 MATTER 的DAO(greenDAO生成的形式)
 */
public class MatterDao extends AbstractDao<Matter, Long> {

	/**
	 * MatterContentProvider also reads this as the table it works on; the SQL strings below repeat
	 * the name as a literal, so a rename touches all of them.
	 */
	public static final String TABLENAME = "MATTER";

	/**
	 * Properties of entity Matter.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	*/
	public static class Properties {
		/**
		 * Ordinal 0 is the _id key, the only Long column and the only one flagged as primary key;
		 * MatterContentProvider uses its column name for row URIs.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Room_id = new Property(1, String.class, "room_id", false, "ROOM_ID");
		public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
		/**
		 * Every time property is a String holding a second count, so the TEXT columns compare as
		 * text when sorted: "999" orders after "1000".
		 */
		public final static Property Change_time = new Property(3, String.class, "change_time", false, "CHANGE_TIME");
		public final static Property Create_time = new Property(4, String.class, "create_time", false, "CREATE_TIME");
		public final static Property Begin_time = new Property(5, String.class, "begin_time", false, "BEGIN_TIME");
		public final static Property End_time = new Property(6, String.class, "end_time", false, "END_TIME");
		public final static Property Finish_time = new Property(7, String.class, "finish_time", false, "FINISH_TIME");
		public final static Property User_id = new Property(8, String.class, "user_id", false, "USER_ID");
		public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
		public final static Property Status = new Property(10, String.class, "status", false, "STATUS");
		public final static Property Is_star = new Property(11, String.class, "is_star", false, "IS_STAR");
		public final static Property Logo = new Property(12, String.class, "logo", false, "LOGO");
		public final static Property Member_list = new Property(13, String.class, "member_list", false, "MEMBER_LIST");
		public final static Property Speak = new Property(14, String.class, "speak", false, "SPEAK");
		public final static Property Speakcount = new Property(15, String.class, "speakcount", false, "SPEAKCOUNT");
	}


	public MatterDao(DaoConfig config) {
		super(config);
	}

	public MatterDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// ifNotExists true leaves an existing MATTER table untouched instead of making execSQL
		// throw.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// _id INTEGER PRIMARY KEY is an alias for the SQLite rowid, so an insert with no id gets a
		// new key; a column named _id is also what Android's CursorAdapter requires.
		db.execSQL("CREATE TABLE " + constraint + "'MATTER' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'ROOM_ID' TEXT," + // 1: room_id
				"'TITLE' TEXT," + // 2: title
				"'CHANGE_TIME' TEXT," + // 3: change_time
				"'CREATE_TIME' TEXT," + // 4: create_time
				"'BEGIN_TIME' TEXT," + // 5: begin_time
				"'END_TIME' TEXT," + // 6: end_time
				"'FINISH_TIME' TEXT," + // 7: finish_time
				"'USER_ID' TEXT," + // 8: user_id
				"'TYPE' TEXT," + // 9: type
				"'STATUS' TEXT," + // 10: status
				"'IS_STAR' TEXT," + // 11: is_star
				"'LOGO' TEXT," + // 12: logo
				"'MEMBER_LIST' TEXT," + // 13: member_list
				"'SPEAK' TEXT," + // 14: speak
				"'SPEAKCOUNT' TEXT);"); // 15: speakcount
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// Removes the table and every stored matter; with ifExists false, a missing table makes
		// execSQL throw.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MATTER'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Matter entity) {
		// Clearing first makes each null field below go in as SQL NULL, not a value left over from
		// an earlier use of the statement.
		stmt.clearBindings();

		// The bind index is the ordinal plus one: id (0) binds at 1, title (2) at 3, and
		// speakcount (15) at 16.
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		// Each remaining field is a String bound with bindString only when non-null, with no
		// default value; a Matter from the creation constructor therefore stores NULL in
		// CHANGE_TIME, END_TIME and FINISH_TIME.
		String room_id = entity.getRoom_id();
		if (room_id != null) {
			stmt.bindString(2, room_id);
		}

		String title = entity.getTitle();
		if (title != null) {
			stmt.bindString(3, title);
		}

		String change_time = entity.getChange_time();
		if (change_time != null) {
			stmt.bindString(4, change_time);
		}

		String create_time = entity.getCreate_time();
		if (create_time != null) {
			stmt.bindString(5, create_time);
		}

		String begin_time = entity.getBegin_time();
		if (begin_time != null) {
			stmt.bindString(6, begin_time);
		}

		String end_time = entity.getEnd_time();
		if (end_time != null) {
			stmt.bindString(7, end_time);
		}

		String finish_time = entity.getFinish_time();
		if (finish_time != null) {
			stmt.bindString(8, finish_time);
		}

		String user_id = entity.getUser_id();
		if (user_id != null) {
			stmt.bindString(9, user_id);
		}

		String type = entity.getType();
		if (type != null) {
			stmt.bindString(10, type);
		}

		String status = entity.getStatus();
		if (status != null) {
			stmt.bindString(11, status);
		}

		String is_star = entity.getIs_star();
		if (is_star != null) {
			stmt.bindString(12, is_star);
		}

		String logo = entity.getLogo();
		if (logo != null) {
			stmt.bindString(13, logo);
		}

		String member_list = entity.getMember_list();
		if (member_list != null) {
			stmt.bindString(14, member_list);
		}

		String speak = entity.getSpeak();
		if (speak != null) {
			stmt.bindString(15, speak);
		}

		String speakcount = entity.getSpeakcount();
		if (speakcount != null) {
			stmt.bindString(16, speakcount);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// Reads _id at offset + 0 and returns null for a NULL column instead of 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public Matter readEntity(Cursor cursor, int offset) {
		// Arguments go in column order to Matter's sixteen-parameter constructor; with offset 0,
		// title comes from column 2 and speakcount from column 15.
		Matter entity = new Matter( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // room_id
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // change_time
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // create_time
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // begin_time
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // end_time
			cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // finish_time
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // user_id
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // status
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // is_star
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // logo
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // member_list
			cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // speak
			cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // speakcount
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Matter entity, int offset) {
		// Refreshes an existing Matter in place, setting every field, including null for NULL
		// columns, so no value the object held before survives.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setRoom_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setChange_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setCreate_time(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setBegin_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setEnd_time(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setFinish_time(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setUser_id(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setIs_star(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setLogo(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setMember_list(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setSpeak(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setSpeakcount(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
	 }

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(Matter entity, long rowId) {
		// Copies the rowid SQLite assigned into the entity, so the same object can later be
		// updated or deleted by key.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(Matter entity) {
		// A null entity gives a null key instead of throwing.
		if(entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Allows Matter objects to be changed in place, as updateKeyAfterInsert and the
		// three-argument readEntity do.
		return true;
	}

}
