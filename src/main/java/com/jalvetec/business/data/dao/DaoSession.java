/*
 * Holds one DraftEntityDao per session. Each session gets its own copy of the master's config, so
 * it keeps a separate identity cache.
 */
package com.jalvetec.business.data.dao;

import com.jalvetec.business.data.DraftEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final DaoConfig draftEntityDaoConfig;
    private final DraftEntityDao draftEntityDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // clone leaves the master's shared config untouched. The lookup fails with a
        // NullPointerException if DaoMaster never registered DraftEntityDao.
        draftEntityDaoConfig = daoConfigMap.get(DraftEntityDao.class).clone();
        draftEntityDaoConfig.initIdentityScope(type);
        draftEntityDao = new DraftEntityDao(draftEntityDaoConfig, this);
        registerDao(DraftEntity.class, draftEntityDao);
    }

    /**
     * Empties only this session's entity cache; the rows in the database stay.
     */
    public void clear() {
        draftEntityDaoConfig.clearIdentityScope();
    }

    public DraftEntityDao getDraftEntityDao() {
        return draftEntityDao;
    }
}
