/*
 * Builds one database session over five greenDAO DAOs (locks, passwords, tokens, events,
 * fingerprints) and gives callers access to each one. The constructor copies each DAO's config
 * from the supplied map and gives the copy an identity scope of the requested type. It then
 * creates the DAO on that copy and registers it under its entity class. clear() empties those
 * scopes, so later reads go back to the database.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig lockDaoConfig;
    private final DaoConfig passwordDaoConfig;
    private final DaoConfig tokenBeanDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig fingerprintDaoConfig;

    private final LockDao lockDao;
    private final PasswordDao passwordDao;
    private final TokenBeanDao tokenBeanDao;
    private final EventDao eventDao;
    private final FingerprintDao fingerprintDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the five DAO classes, or get returns null and
        // clone throws. Cloning keeps the identity scope created next private to this session and
        // leaves the map's shared config untouched.
        lockDaoConfig = daoConfigMap.get(LockDao.class).clone();
        lockDaoConfig.initIdentityScope(type);

        passwordDaoConfig = daoConfigMap.get(PasswordDao.class).clone();
        passwordDaoConfig.initIdentityScope(type);

        tokenBeanDaoConfig = daoConfigMap.get(TokenBeanDao.class).clone();
        tokenBeanDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        fingerprintDaoConfig = daoConfigMap.get(FingerprintDao.class).clone();
        fingerprintDaoConfig.initIdentityScope(type);

        lockDao = new LockDao(lockDaoConfig, this);
        passwordDao = new PasswordDao(passwordDaoConfig, this);
        tokenBeanDao = new TokenBeanDao(tokenBeanDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        fingerprintDao = new FingerprintDao(fingerprintDaoConfig, this);

        // Registering maps each entity class to its DAO, so the generic session methods that take
        // an entity or entity class can find the right DAO.
        registerDao(Lock.class, lockDao);
        registerDao(Password.class, passwordDao);
        registerDao(TokenBean.class, tokenBeanDao);
        registerDao(Event.class, eventDao);
        registerDao(Fingerprint.class, fingerprintDao);
    }
    
    /**
     * A later load of a key that was cached before builds a new object from the database instead
     * of returning the earlier instance.
     */
    public void clear() {
        lockDaoConfig.getIdentityScope().clear();
        passwordDaoConfig.getIdentityScope().clear();
        tokenBeanDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
        fingerprintDaoConfig.getIdentityScope().clear();
    }

    public LockDao getLockDao() {
        return lockDao;
    }

    public PasswordDao getPasswordDao() {
        return passwordDao;
    }

    public TokenBeanDao getTokenBeanDao() {
        return tokenBeanDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public FingerprintDao getFingerprintDao() {
        return fingerprintDao;
    }

}
