/*
 * Holds the SlideDao for one session. The constructor clones the master's Slide config so that
 * this session gets its own identity scope, then registers the DAO for Slide entities.
 */
package com.obvidex.clockwidget.models.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig slideDaoConfig;

	private final SlideDao slideDao;

	public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Cloning keeps this session's identity cache apart from the shared config in the map. If
		// the map has no SlideDao entry, get returns null and this line throws.
		slideDaoConfig = daoConfigMap.get(SlideDao.class).clone();
		slideDaoConfig.initIdentityScope(type);

		slideDao = new SlideDao(slideDaoConfig, this);

		registerDao(Slide.class, slideDao);
	}

	public SlideDao getSlideDao() {
		return slideDao;
	}

}
