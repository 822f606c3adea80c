/*
 * Stores and reads User rows in the local database by two routes. insertUser and both queries go
 * through the ContentResolver at UserContentProvider.CONTENT_URI. deleteAllUser and the writes in
 * updateUser use the DAO objects held statically by JobChatService. Cursor rows become User
 * objects through UserDao.readEntity, so JobChatService.daoSession must be set before a query
 * runs. updateUser relies on getUserById to choose between insert and update.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solsazo.jobchat.dao.DaoSession;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dao.UserContentProvider;
import com.solsazo.jobchat.dao.UserDao;
import com.solsazo.jobchat.server.JobChatService;

import java.util.ArrayList;

public class UserBiz {

	private Context context;
	
	DaoSession daoSession;
	
SQLiteDatabase db;
	
	public UserBiz(Context context){
		this.context = context;
	}
	
	public  void insertUser(User user){

		// Every column except the local primary key is copied from user, so the new row's key is
		// not set here.
		ContentValues values = new ContentValues();
		values.put(UserDao.Properties.Address.columnName,user.getAddress());
		values.put(UserDao.Properties.Birthday.columnName,user.getBirthday());
		values.put(UserDao.Properties.CompanyId.columnName,user.getCompanyId());
		values.put(UserDao.Properties.DepartmentId.columnName,user.getDepartmentId());
		values.put(UserDao.Properties.DepartmentName.columnName,user.getDepartmentName());
		values.put(UserDao.Properties.Email.columnName,user.getEmail());
		values.put(UserDao.Properties.Level.columnName,user.getLevel());
		values.put(UserDao.Properties.PhoneNumber.columnName,user.getPhoneNumber());
		values.put(UserDao.Properties.Password.columnName,user.getPassword());
		values.put(UserDao.Properties.JobTitle.columnName,user.getJobTitle());
		values.put(UserDao.Properties.QQNumber.columnName,user.getQQNumber());
		values.put(UserDao.Properties.RealName.columnName,user.getRealName());
		values.put(UserDao.Properties.Sex.columnName,user.getSex());
		values.put(UserDao.Properties.UserId.columnName,user.getUserId());
		values.put(UserDao.Properties.Uname.columnName,user.getUname());
		values.put(UserDao.Properties.UserAvatar.columnName,user.getUserAvatar());
		values.put(UserDao.Properties.Weichat.columnName,user.getWeichat());
		context.getContentResolver().insert(UserContentProvider.CONTENT_URI,values);
	}
	
	public void deleteAllUser(){
		JobChatService.userDao.deleteAll();
	}
	
	public void updateUser(User user){
		// Matches on the server-side userId, not the local key.
		User mUser = getUserById(user.getUserId());
		if(mUser == null)
			JobChatService.userDao.insert(user);
		else{
			// Copying the existing local id onto user makes update() target that row by its key.
			user.setId(mUser.getId());
			JobChatService.userDao.update(user);
		}
		
	}
	
	public ArrayList<User> queryAllUser(){
		ArrayList<User> data = new ArrayList<User>();
		
		Cursor cursor = context.getContentResolver().query(UserContentProvider.CONTENT_URI, null, null, null, null);
		UserDao userDao = JobChatService.daoSession.getUserDao();
		
		if(cursor != null){
			while(cursor.moveToNext()){
				// Offset 0 with a null projection relies on the provider returning columns in the
				// order UserDao reads them.
				User user = userDao.readEntity(cursor, 0);
				data.add(user);
			}
			cursor.close();
		}
		
		return data;
	}
	
	public User getUserById(String userId){
		
		String[] projection = null;
		String selection = UserDao.Properties.UserId.columnName + " =? ";
		String[] selectionArgs = new String[]{userId};
		String sortOrder = null;
		
		Cursor cursor = context.getContentResolver().query(UserContentProvider.CONTENT_URI , projection, selection, selectionArgs, sortOrder);
		
		UserDao userDao = JobChatService.daoSession.getUserDao();
		
		User user = null;
		// Only the first matching row is read; no match returns null, which updateUser treats as a
		// new user.
		if(cursor.moveToFirst()){
			user = userDao.readEntity(cursor, 0);
		}
		cursor.close();
		
		return user;
	}
}
