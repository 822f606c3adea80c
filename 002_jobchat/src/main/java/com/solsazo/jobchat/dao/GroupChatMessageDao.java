/*
 * Maps GroupChatMessage objects to rows of the GROUP_CHAT_MESSAGE SQLite table and back for
 * greenDAO's AbstractDao, which drives inserts, loads and updates through these overrides.
 * createTable and dropTable manage the schema. bindValues writes one entity into a prepared
 * statement, and readKey and the two readEntity methods read a cursor row starting at a given
 * column offset. The Properties ordinals, the CREATE TABLE column order, the bind indices and the
 * cursor offsets all describe the same fourteen columns in the same order, so a new column has to
 * go in at the same position in every one of them.
 */
package com.solsazo.jobchat.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * 群聊/私聊消息表 GROUP_CHAT_MESSAGE 的DAO(greenDAO生成的形式)
 */
public class GroupChatMessageDao extends AbstractDao<GroupChatMessage, Long> {

	/**
	 * The SQL in createTable and dropTable spells this name as a literal, so renaming the table
	 * means changing all three places.
	 */
	public static final String TABLENAME = "GROUP_CHAT_MESSAGE";

	/**
	 * Properties of entity GroupChatMessage.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	*/
	public static class Properties {
		/**
		 * Each Property holds the ordinal, the Java type, the entity field name, whether it is the
		 * primary key, and the SQL column name. The ordinal is the column's position: it is the
		 * cursor offset, and plus one it is the bind index. Only Id is the key, and it is stored
		 * in the column _id.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Group_name = new Property(1, String.class, "group_name", false, "GROUP_NAME");
		public final static Property Packet_id = new Property(2, String.class, "packet_id", false, "PACKET_ID");
		/**
		 * The field to is stored under the column TO_JID, so queries must use
		 * Properties.To.columnName rather than the field name.
		 */
		public final static Property To = new Property(3, String.class, "to", false, "TO_JID");
		public final static Property From_conference = new Property(4, String.class, "from_conference", false, "FROM_CONFERENCE");
		public final static Property From_leaguer = new Property(5, String.class, "from_leaguer", false, "FROM_LEAGUER");
		public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
		/**
		 * Date is the only non-key Long column, bound with bindLong and read with getLong; every
		 * other non-key field is TEXT.
		 */
		public final static Property Date = new Property(7, Long.class, "date", false, "DATE");
		public final static Property Body = new Property(8, String.class, "body", false, "BODY");
		public final static Property Subject = new Property(9, String.class, "subject", false, "SUBJECT");
		public final static Property Is_read = new Property(10, String.class, "is_read", false, "IS_READ");
		public final static Property From_avater = new Property(11, String.class, "from_avater", false, "FROM_AVATER");
		public final static Property Is_delete = new Property(12, String.class, "is_delete", false, "IS_DELETE");
		public final static Property Send_statu = new Property(13, String.class, "send_statu", false, "SEND_STATU");
	}


	public GroupChatMessageDao(DaoConfig config) {
		super(config);
	}

	public GroupChatMessageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is left as it is instead of making execSQL
		// throw; for example createTable(db, true) on a database that already has
		// GROUP_CHAT_MESSAGE does nothing.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// _id is INTEGER PRIMARY KEY, so SQLite treats it as the rowid and assigns one when the
		// inserted value is NULL; the trailing comments give each column's Property ordinal.
		db.execSQL("CREATE TABLE " + constraint + "'GROUP_CHAT_MESSAGE' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'GROUP_NAME' TEXT," + // 1: group_name
				"'PACKET_ID' TEXT," + // 2: packet_id
				"'TO_JID' TEXT," + // 3: to
				"'FROM_CONFERENCE' TEXT," + // 4: from_conference
				"'FROM_LEAGUER' TEXT," + // 5: from_leaguer
				"'TYPE' TEXT," + // 6: type
				"'DATE' INTEGER," + // 7: date
				"'BODY' TEXT," + // 8: body
				"'SUBJECT' TEXT," + // 9: subject
				"'IS_READ' TEXT," + // 10: is_read
				"'FROM_AVATER' TEXT," + // 11: from_avater
				"'IS_DELETE' TEXT," + // 12: is_delete
				"'SEND_STATU' TEXT);"); // 13: send_statu
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a table that is not there makes execSQL throw; either way
		// every stored message is lost.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_CHAT_MESSAGE'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, GroupChatMessage entity) {
		// The statement may still hold values bound earlier, so clearing first means a field
		// skipped below because it is null goes in as SQL NULL.
		stmt.clearBindings();

		// Bind indices are one-based: ordinal 0 (id) binds at 1 and each later column at its
		// ordinal plus one. A null id stays unbound, so SQLite picks the rowid, and
		// updateKeyAfterInsert then copies it back.
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String group_name = entity.getGroup_name();
		if (group_name != null) {
			stmt.bindString(2, group_name);
		}

		String packet_id = entity.getPacket_id();
		if (packet_id != null) {
			stmt.bindString(3, packet_id);
		}

		String to = entity.getTo();
		if (to != null) {
			stmt.bindString(4, to);
		}

		String from_conference = entity.getFrom_conference();
		if (from_conference != null) {
			stmt.bindString(5, from_conference);
		}

		String from_leaguer = entity.getFrom_leaguer();
		if (from_leaguer != null) {
			stmt.bindString(6, from_leaguer);
		}

		String type = entity.getType();
		if (type != null) {
			stmt.bindString(7, type);
		}

		Long date = entity.getDate();
		if (date != null) {
			stmt.bindLong(8, date);
		}

		String body = entity.getBody();
		if (body != null) {
			stmt.bindString(9, body);
		}

		String subject = entity.getSubject();
		if (subject != null) {
			stmt.bindString(10, subject);
		}

		String is_read = entity.getIs_read();
		if (is_read != null) {
			stmt.bindString(11, is_read);
		}

		String from_avater = entity.getFrom_avater();
		if (from_avater != null) {
			stmt.bindString(12, from_avater);
		}

		String is_delete = entity.getIs_delete();
		if (is_delete != null) {
			stmt.bindString(13, is_delete);
		}

		// Ordinal 13, the last of the fourteen columns, binds at index 14.
		String send_statu = entity.getSend_statu();
		if (send_statu != null) {
			stmt.bindString(14, send_statu);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is at offset + 0 because _id is ordinal 0; a NULL column gives a null key rather
		// than 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public GroupChatMessage readEntity(Cursor cursor, int offset) {
		// Arguments follow column order, so the parameter order of the GroupChatMessage
		// constructor must match the ordinals; with offset 0 the body comes from column 8. The
		// offset lets the same code read a row whose entity columns do not start at column 0.
		GroupChatMessage entity = new GroupChatMessage( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // group_name
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packet_id
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // to
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from_conference
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // from_leaguer
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
			cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // date
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // body
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subject
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // is_read
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // from_avater
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // is_delete
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // send_statu
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, GroupChatMessage entity, int offset) {
		// Overwrites every field of an existing entity from the row, setting null wherever the
		// column is NULL, so the object is refreshed in place instead of a new one being built.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setGroup_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setPacket_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setTo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setFrom_conference(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setFrom_leaguer(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setDate(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
		entity.setBody(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setSubject(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setIs_read(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setFrom_avater(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setIs_delete(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setSend_statu(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
	 }

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(GroupChatMessage entity, long rowId) {
		// After an insert, the rowid SQLite assigned becomes the entity's id, because _id is the
		// rowid alias. For example, an entity inserted with a null id into a table whose largest
		// rowid is 41 typically gets id 42 here.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(GroupChatMessage entity) {
		// A null entity yields a null key instead of throwing.
		if(entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// True tells the base class that these entities may be changed in place, which
		// updateKeyAfterInsert and the three-argument readEntity both do.
		return true;
	}

}
