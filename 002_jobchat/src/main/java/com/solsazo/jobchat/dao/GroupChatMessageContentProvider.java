/*
 * Exposes the GROUP_CHAT_MESSAGE table to content resolvers under one authority: the base path
 * stands for the whole table, and the base path plus a numeric id stands for one row. Each data
 * call maps its URI through the UriMatcher and rejects any other URI with
 * IllegalArgumentException. The database comes from the static DaoSession held by JobChatService,
 * so data calls fail while that session is null. Writes notify observers of CONTENT_URI, and query
 * cursors watch the URI they were queried with.
 */
package com.solsazo.jobchat.dao;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.solsazo.jobchat.server.JobChatService;

import de.greenrobot.dao.DaoLog;

/**
 * 消息表 GROUP_CHAT_MESSAGE的ContentProvider(greenDAO生成的形式)，
 * 数据库为JobChatService.daoSession的数据库；增删改后通知CONTENT_URI
 * 
 * AndroidManifest.xml:
 * 
 * <pre>
 * &lt;provider
 *     android:name="com.solsazo.jobchat.dao.GroupChatMessageContentProvider"
 *     android:authorities="com.solsazo.jobchat.groupchatmessagecontentprovider" /&gt;
 * </pre>
 */
public class GroupChatMessageContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.solsazo.jobchat.groupchatmessagecontentprovider";
	public static final String BASE_PATH = "groupchatmessage";
	/**
	 * Addresses the whole table; appending /<id> addresses one row.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + BASE_PATH;
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + BASE_PATH;

	private static final String TABLENAME = GroupChatMessageDao.TABLENAME;
	/**
	 * Column name of the Id property, compared against the id taken from row URIs.
	 */
	private static final String PK = GroupChatMessageDao.Properties.Id.columnName;

	private static final int GROUPCHATMESSAGE_DIR = 0;
	private static final int GROUPCHATMESSAGE_ID = 1;

	private static final UriMatcher sURIMatcher;

	static {
		sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, GROUPCHATMESSAGE_DIR);
		// # matches only a numeric last segment, so groupchatmessage/abc gives NO_MATCH and is
		// rejected.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", GROUPCHATMESSAGE_ID);
	}

	@Override
	public boolean onCreate() {
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		// Opens nothing here; the database is looked up on every call through getDatabase.
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		// Any call made while JobChatService.daoSession is null throws IllegalStateException.
		if (JobChatService.daoSession == null) {
			throw new IllegalStateException(
					"DaoSession must be set during content provider is active");
		}
		return JobChatService.daoSession.getDatabase();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		long id = 0;
		switch (uriType) {
		case GROUPCHATMESSAGE_DIR:
			// Insert works only on the table URI; SQLiteDatabase.insert returns -1 on failure, and
			// that -1 becomes the id in the returned URI.
			id = getDatabase().insert(TABLENAME, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies even when the insert failed, and always names the table URI, not the new row's
		// URI.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = getDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
		case GROUPCHATMESSAGE_DIR:
			rowsDeleted = db.delete(TABLENAME, selection, selectionArgs);
			break;
		case GROUPCHATMESSAGE_ID:
			// Limits the delete to the id in the URI plus any caller condition, e.g.
			// .../groupchatmessage/42 deletes only row 42.
			rowsDeleted = db.delete(TABLENAME, idSelection(selection),
					idSelectionArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Sent even when no row was deleted.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = getDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
		case GROUPCHATMESSAGE_DIR:
			rowsUpdated = db.update(TABLENAME, values, selection, selectionArgs);
			break;
		case GROUPCHATMESSAGE_ID:
			rowsUpdated = db.update(TABLENAME, values, idSelection(selection),
					idSelectionArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rowsUpdated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLENAME);
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		// Table URI: the caller's selection and arguments are used unchanged.
		case GROUPCHATMESSAGE_DIR:
			break;
		case GROUPCHATMESSAGE_ID:
			selection = idSelection(selection);
			selectionArgs = idSelectionArgs(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = getDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// The cursor watches the URI it was queried with, while writes always notify CONTENT_URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns the list type for the table URI and the item type for a row URI; anything else
	 * throws.
	 */
	@Override
	public final String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case GROUPCHATMESSAGE_DIR:
			return CONTENT_TYPE;
		case GROUPCHATMESSAGE_ID:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * 主键条件，再加上调用者的条件
	 */
	private static String idSelection(String selection) {
		// With no caller condition, only the id is matched.
		if (TextUtils.isEmpty(selection)) {
			return PK + "=?";
		}
		// The parentheses keep the caller's condition as one unit: "a=? or b=?" becomes PK=? and
		// (a=? or b=?), so an OR cannot match rows with other ids.
		return PK + "=? and (" + selection + ")";
	}

	/**
	 * 主键(Uri的最后一段)在前，再加上调用者的参数
	 */
	private static String[] idSelectionArgs(Uri uri, String[] selectionArgs) {
		// Treats null arguments the same as none.
		int length = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[length + 1];
		// The id placeholder comes first in idSelection, so its argument must come first too: uri
		// .../42 with {"x"} gives {"42", "x"}.
		args[0] = uri.getLastPathSegment();
		if (length > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, length);
		}
		return args;
	}
}
