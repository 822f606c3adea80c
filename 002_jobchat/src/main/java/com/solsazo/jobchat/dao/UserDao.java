/*
 * Maps User objects to rows of the SQLite table USER for greenDAO's AbstractDao, which calls the
 * overridden hooks when it inserts, loads, refreshes or updates entities. Each Properties entry
 * carries an ordinal that must agree with three things: the column order in createTable, the
 * cursor offset read in both readEntity methods, and, plus one, the parameter index used in
 * bindValues. The primary key is the nullable Long id in column _id. A null id is left unbound on
 * insert so SQLite picks the row id, and updateKeyAfterInsert then copies that id back into the
 * entity. createTable and dropTable are static and take the database directly, so they work
 * without a DAO instance.
 */
package com.solsazo.jobchat.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * 用户表 USER 的DAO(greenDAO生成的形式)
 */
public class UserDao extends AbstractDao<User, Long> {

	/**
	 * Table name used by AbstractDao; createTable and dropTable repeat it as the literal 'USER',
	 * so a rename must change all three places.
	 */
	public static final String TABLENAME = "USER";

	/**
	 * Properties of entity User.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	*/
	public static class Properties {
		/**
		 * Ordinal 0 and the primary-key flag mark id as the key column _id; greenDAO builds
		 * queries from these Property objects, so each column string must match the name in
		 * createTable exactly.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
		public final static Property Uname = new Property(2, String.class, "uname", false, "UNAME");
		public final static Property Email = new Property(3, String.class, "email", false, "EMAIL");
		public final static Property Password = new Property(4, String.class, "password", false, "PASSWORD");
		public final static Property Level = new Property(5, String.class, "level", false, "LEVEL");
		public final static Property IsRegister = new Property(6, String.class, "isRegister", false, "IS_REGISTER");
		public final static Property DepartmentId = new Property(7, String.class, "departmentId", false, "DEPARTMENT_ID");
		public final static Property DepartmentName = new Property(8, String.class, "departmentName", false, "DEPARTMENT_NAME");
		public final static Property JobTitle = new Property(9, String.class, "jobTitle", false, "JOB_TITLE");
		public final static Property RealName = new Property(10, String.class, "realName", false, "REAL_NAME");
		public final static Property EnglishName = new Property(11, String.class, "englishName", false, "ENGLISH_NAME");
		public final static Property Birthday = new Property(12, String.class, "birthday", false, "BIRTHDAY");
		/**
		 * The property name keeps the capitalised QQNumber and the column is QQNUMBER with no
		 * underscore, unlike the other camel-case fields such as phoneNumber becoming
		 * PHONE_NUMBER.
		 */
		public final static Property QQNumber = new Property(13, String.class, "QQNumber", false, "QQNUMBER");
		public final static Property PhoneNumber = new Property(14, String.class, "phoneNumber", false, "PHONE_NUMBER");
		public final static Property UserAvatar = new Property(15, String.class, "userAvatar", false, "USER_AVATAR");
		public final static Property CompanyId = new Property(16, String.class, "companyId", false, "COMPANY_ID");
		public final static Property Sex = new Property(17, String.class, "sex", false, "SEX");
		public final static Property Weichat = new Property(18, String.class, "weichat", false, "WEICHAT");
		public final static Property Region_lv1 = new Property(19, String.class, "region_lv1", false, "REGION_LV1");
		public final static Property Region_lv2 = new Property(20, String.class, "region_lv2", false, "REGION_LV2");
		public final static Property Region_lv3 = new Property(21, String.class, "region_lv3", false, "REGION_LV3");
		public final static Property Region_lv4 = new Property(22, String.class, "region_lv4", false, "REGION_LV4");
		public final static Property Address = new Property(23, String.class, "address", false, "ADDRESS");
		/**
		 * Last ordinal, 24, so a row has 25 columns and the highest parameter index in bindValues
		 * is 25.
		 */
		public final static Property SortLetters = new Property(24, String.class, "sortLetters", false, "SORT_LETTERS");
	}


	/**
	 * Used without a session; the variant below also hands the owning DaoSession to AbstractDao.
	 */
	public UserDao(DaoConfig config) {
		super(config);
	}

	public UserDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS 'USER' and does
		// nothing when the table is already there; with false, execSQL throws SQLException in that
		// case.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// Column order follows the Property ordinals; '_id' INTEGER PRIMARY KEY makes the id an
		// alias of SQLite's rowid, and every other column is nullable TEXT.
		db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'USER_ID' TEXT," + // 1: userId
				"'UNAME' TEXT," + // 2: uname
				"'EMAIL' TEXT," + // 3: email
				"'PASSWORD' TEXT," + // 4: password
				"'LEVEL' TEXT," + // 5: level
				"'IS_REGISTER' TEXT," + // 6: isRegister
				"'DEPARTMENT_ID' TEXT," + // 7: departmentId
				"'DEPARTMENT_NAME' TEXT," + // 8: departmentName
				"'JOB_TITLE' TEXT," + // 9: jobTitle
				"'REAL_NAME' TEXT," + // 10: realName
				"'ENGLISH_NAME' TEXT," + // 11: englishName
				"'BIRTHDAY' TEXT," + // 12: birthday
				"'QQNUMBER' TEXT," + // 13: QQNumber
				"'PHONE_NUMBER' TEXT," + // 14: phoneNumber
				"'USER_AVATAR' TEXT," + // 15: userAvatar
				"'COMPANY_ID' TEXT," + // 16: companyId
				"'SEX' TEXT," + // 17: sex
				"'WEICHAT' TEXT," + // 18: weichat
				"'REGION_LV1' TEXT," + // 19: region_lv1
				"'REGION_LV2' TEXT," + // 20: region_lv2
				"'REGION_LV3' TEXT," + // 21: region_lv3
				"'REGION_LV4' TEXT," + // 22: region_lv4
				"'ADDRESS' TEXT," + // 23: address
				"'SORT_LETTERS' TEXT);"); // 24: sortLetters
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// ifExists true gives DROP TABLE IF EXISTS 'USER', which tolerates a missing table; false
		// makes execSQL throw SQLException when the table does not exist. All rows are lost either
		// way.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, User entity) {
		// The compiled statement can be reused across entities, and null fields below are skipped
		// rather than bound. Clearing first resets every parameter to NULL; without it a null
		// field would keep the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id stays unbound, that is NULL, so on insert SQLite assigns a fresh row id to the
		// INTEGER PRIMARY KEY column.
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String userId = entity.getUserId();
		// Each field binds at its Property ordinal plus one because SQLite parameters are 1-based:
		// userId has ordinal 1 and binds at index 2.
		if (userId != null) {
			stmt.bindString(2, userId);
		}

		String uname = entity.getUname();
		if (uname != null) {
			stmt.bindString(3, uname);
		}

		String email = entity.getEmail();
		if (email != null) {
			stmt.bindString(4, email);
		}

		String password = entity.getPassword();
		if (password != null) {
			stmt.bindString(5, password);
		}

		String level = entity.getLevel();
		if (level != null) {
			stmt.bindString(6, level);
		}

		String isRegister = entity.getIsRegister();
		if (isRegister != null) {
			stmt.bindString(7, isRegister);
		}

		String departmentId = entity.getDepartmentId();
		if (departmentId != null) {
			stmt.bindString(8, departmentId);
		}

		String departmentName = entity.getDepartmentName();
		if (departmentName != null) {
			stmt.bindString(9, departmentName);
		}

		String jobTitle = entity.getJobTitle();
		if (jobTitle != null) {
			stmt.bindString(10, jobTitle);
		}

		String realName = entity.getRealName();
		if (realName != null) {
			stmt.bindString(11, realName);
		}

		String englishName = entity.getEnglishName();
		if (englishName != null) {
			stmt.bindString(12, englishName);
		}

		String birthday = entity.getBirthday();
		if (birthday != null) {
			stmt.bindString(13, birthday);
		}

		String QQNumber = entity.getQQNumber();
		if (QQNumber != null) {
			stmt.bindString(14, QQNumber);
		}

		String phoneNumber = entity.getPhoneNumber();
		if (phoneNumber != null) {
			stmt.bindString(15, phoneNumber);
		}

		String userAvatar = entity.getUserAvatar();
		if (userAvatar != null) {
			stmt.bindString(16, userAvatar);
		}

		String companyId = entity.getCompanyId();
		if (companyId != null) {
			stmt.bindString(17, companyId);
		}

		String sex = entity.getSex();
		if (sex != null) {
			stmt.bindString(18, sex);
		}

		String weichat = entity.getWeichat();
		if (weichat != null) {
			stmt.bindString(19, weichat);
		}

		String region_lv1 = entity.getRegion_lv1();
		if (region_lv1 != null) {
			stmt.bindString(20, region_lv1);
		}

		String region_lv2 = entity.getRegion_lv2();
		if (region_lv2 != null) {
			stmt.bindString(21, region_lv2);
		}

		String region_lv3 = entity.getRegion_lv3();
		if (region_lv3 != null) {
			stmt.bindString(22, region_lv3);
		}

		String region_lv4 = entity.getRegion_lv4();
		if (region_lv4 != null) {
			stmt.bindString(23, region_lv4);
		}

		String address = entity.getAddress();
		if (address != null) {
			stmt.bindString(24, address);
		}

		String sortLetters = entity.getSortLetters();
		if (sortLetters != null) {
			// sortLetters, ordinal 24, is the last parameter, index 25. Adding a column means a
			// new Property, a new CREATE TABLE column and a new bind here, all in the same
			// position.
			stmt.bindString(25, sortLetters);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is the cursor column where this entity's columns begin, so the key is at offset +
		// 0; a NULL _id becomes a null key rather than whatever getLong returns for NULL.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public User readEntity(Cursor cursor, int offset) {
		// Passes all 25 columns to the User constructor in ordinal order; each column is checked
		// with isNull first, so SQL NULL stays Java null instead of whatever the getter returns
		// for NULL.
		User entity = new User( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uname
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // email
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // password
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // level
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // isRegister
			cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // departmentId
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // departmentName
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // jobTitle
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // realName
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // englishName
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // birthday
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // QQNumber
			cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // phoneNumber
			cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // userAvatar
			cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // companyId
			cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // sex
			cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // weichat
			cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // region_lv1
			cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // region_lv2
			cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // region_lv3
			cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // region_lv4
			cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // address
			cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24) // sortLetters
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, User entity, int offset) {
		// Overwrites every field of an existing instance from the row, writing null where a column
		// is NULL, so no value from the entity's previous state survives the reload.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setUname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setPassword(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setLevel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setIsRegister(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setDepartmentId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setDepartmentName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setJobTitle(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setRealName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setEnglishName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setBirthday(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setQQNumber(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setPhoneNumber(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setUserAvatar(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
		entity.setCompanyId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setSex(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		entity.setWeichat(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
		entity.setRegion_lv1(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
		entity.setRegion_lv2(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
		entity.setRegion_lv3(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
		entity.setRegion_lv4(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
		entity.setAddress(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
		entity.setSortLetters(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
	 }

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(User entity, long rowId) {
		// Copies SQLite's row id into the entity and returns it as the key; for example, inserting
		// a User with a null id that lands at row id 7 leaves getId() returning 7.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(User entity) {
		// A null entity yields a null key instead of a NullPointerException; an entity whose id is
		// null also yields null.
		if(entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets AbstractDao refresh and update existing User instances in place,
		// which relies on the three-argument readEntity.
		return true;
	}

}
