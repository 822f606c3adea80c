/*
 * Builds a per-database session that owns one DAO each for group chat messages, matters and users.
 * The constructor clones each entry of a shared DAO config map and attaches an identity scope of
 * the requested type to the copy. It then creates the DAOs from those copies and registers each
 * against its entity class. clear() empties the three identity scopes, so later loads read the
 * database again instead of returning cached objects.
 */
package com.solsazo.jobchat.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * session生成器
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig groupChatMessageDaoConfig;
	private final DaoConfig matterDaoConfig;
	private final DaoConfig userDaoConfig;

	private final GroupChatMessageDao groupChatMessageDao;
	private final MatterDao matterDao;
	private final UserDao userDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Cloning gives this session its own config and identity scope; a missing map entry throws
		// a NullPointerException here.
		groupChatMessageDaoConfig = daoConfigMap.get(
				GroupChatMessageDao.class).clone();
		groupChatMessageDaoConfig.initIdentityScope(type);

		matterDaoConfig = daoConfigMap
				.get(MatterDao.class).clone();
		matterDaoConfig.initIdentityScope(type);

		userDaoConfig = daoConfigMap
				.get(UserDao.class).clone();
		userDaoConfig.initIdentityScope(type);

		groupChatMessageDao = new GroupChatMessageDao(
				groupChatMessageDaoConfig, this);
		matterDao = new MatterDao(
				matterDaoConfig, this);
		userDao = new UserDao(
				userDaoConfig, this);

		// Registration lets AbstractDaoSession methods that take an entity object find the
		// matching DAO by the entity's class.
		registerDao(GroupChatMessage.class, groupChatMessageDao);
		registerDao(Matter.class, matterDao);
		registerDao(User.class, userDao);
	}

	public void clear() {
		groupChatMessageDaoConfig.getIdentityScope().clear();
		matterDaoConfig.getIdentityScope().clear();
		userDaoConfig.getIdentityScope().clear();
	}

	public GroupChatMessageDao getGroupChatMessageDao() {
		return groupChatMessageDao;
	}

	public MatterDao getMatterDao() {
		return matterDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}
}
