/*
 * Builds one DAO for each entity from the master's shared configs. Each DAO gets a cloned config
 * with its own identity scope, so separate sessions do not share cached entities. The four DAOs
 * are created once in the constructor and handed out by getters; clear empties the identity caches
 * without touching the database.
 */
package com.prilatec.tcb.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig offlineCachingDaoConfig;
    private final DaoConfig gasStationDaoConfig;
    private final DaoConfig signNodeDaoConfig;
    private final DaoConfig gPSLocationDaoConfig;

    private final OfflineCachingDao offlineCachingDao;
    private final GasStationDao gasStationDao;
    private final SignNodeDao signNodeDao;
    private final GPSLocationDao gPSLocationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so the identity scope set up on the next line
        // belongs to this session alone.
        offlineCachingDaoConfig = daoConfigMap.get(OfflineCachingDao.class).clone();
        offlineCachingDaoConfig.initIdentityScope(type);

        gasStationDaoConfig = daoConfigMap.get(GasStationDao.class).clone();
        gasStationDaoConfig.initIdentityScope(type);

        signNodeDaoConfig = daoConfigMap.get(SignNodeDao.class).clone();
        signNodeDaoConfig.initIdentityScope(type);

        gPSLocationDaoConfig = daoConfigMap.get(GPSLocationDao.class).clone();
        gPSLocationDaoConfig.initIdentityScope(type);

        offlineCachingDao = new OfflineCachingDao(offlineCachingDaoConfig, this);
        gasStationDao = new GasStationDao(gasStationDaoConfig, this);
        signNodeDao = new SignNodeDao(signNodeDaoConfig, this);
        gPSLocationDao = new GPSLocationDao(gPSLocationDaoConfig, this);

        // Maps each entity class to its DAO so that the session's generic entity methods can find
        // the right table.
        registerDao(OfflineCaching.class, offlineCachingDao);
        registerDao(GasStation.class, gasStationDao);
        registerDao(SignNode.class, signNodeDao);
        registerDao(GPSLocation.class, gPSLocationDao);
    }
    
    /**
     * After clear, later loads build new objects from the database instead of returning cached
     * ones.
     */
    public void clear() {
        offlineCachingDaoConfig.getIdentityScope().clear();
        gasStationDaoConfig.getIdentityScope().clear();
        signNodeDaoConfig.getIdentityScope().clear();
        gPSLocationDaoConfig.getIdentityScope().clear();
    }

    public OfflineCachingDao getOfflineCachingDao() {
        return offlineCachingDao;
    }

    public GasStationDao getGasStationDao() {
        return gasStationDao;
    }

    public SignNodeDao getSignNodeDao() {
        return signNodeDao;
    }

    public GPSLocationDao getGPSLocationDao() {
        return gPSLocationDao;
    }

}
