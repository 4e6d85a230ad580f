/*
 * Wraps the greenDAO session for the app's SQLite database and offers add, delete, update and
 * query methods for locks, passwords, fingerprints, events and token beans. One instance is
 * created lazily by getInstance and holds the open writable database and its session for the rest
 * of the process. Writes take this instance's monitor, so concurrent writers run one at a time,
 * while queries run without locking. Locks are keyed by Bluetooth address, the other tables are
 * filtered by it, and several queries select rows by the DBFlag codes for add/delete state, sync
 * state and lock step.
 */
package com.cyritro.haascloudfingerprintlock.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.DaoMaster;
import com.cyritro.haascloudfingerprintlock.bean.DaoSession;
import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.EventDao;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.FingerprintDao;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.LockDao;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.bean.PasswordDao;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.bean.TokenBeanDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

public class DBHelper {
    private static final String DB_NAME = "haascloudlock.db";
    private static DBHelper instance = null;
    private DaoSession daoSession;
    private SQLiteDatabase sqLiteDatabase;

    /**
     * Opens the database with the application context. greenDAO's DevOpenHelper drops and
     * recreates every table when the schema version changes, so stored rows do not survive such an
     * upgrade.
     */
    private DBHelper() {
        Application application = (Application) BaseApplication.getApplication();
        DaoMaster.DevOpenHelper openHelper = new DaoMaster.DevOpenHelper(application, DB_NAME, null);
        sqLiteDatabase = openHelper.getWritableDatabase();
        daoSession = new DaoMaster(sqLiteDatabase).newSession();
    }

    /**
     * Synchronized on the class, so two threads that call this at once cannot each build an
     * instance and open the database twice.
     */
    public static synchronized DBHelper getInstance() {
        if (instance == null) {
            instance = new DBHelper();
        }
        return instance;
    }


    private LockDao getLockDao() {
        return daoSession.getLockDao();
    }

    private PasswordDao getPasswordDao() {
        return daoSession.getPasswordDao();
    }

    private EventDao getEventDao() {
        return daoSession.getEventDao();
    }

    private FingerprintDao getFingerprintDao() {
        return daoSession.getFingerprintDao();
    }

    private TokenBeanDao getTokenBeanDao() {
        return daoSession.getTokenBeanDao();
    }


    /**
     * insertOrReplace overwrites a stored lock with the same key instead of failing, which is what
     * lets the lock sync write server and local copies over each other.
     */
    public void addLock(Lock lock) {
        if (lock != null) {
            synchronized (this) {
                getLockDao().insertOrReplace(lock);
            }
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the whole batch runs inside one transaction.
     */
    public void addLocks(List<Lock> locks) {
        if (locks != null && !locks.isEmpty()) {
            synchronized (this) {
                getLockDao().insertOrReplaceInTx(locks);
            }
        }
    }

    /**
     * This is a plain insert: unlike the lock and event methods, it fails when a row with the same
     * key already exists.
     */
    public void addPassword(Password password) {
        if (password != null) {
            synchronized (this) {
                getPasswordDao().insert(password);
            }
        }
    }

    /**
     * The batch runs in one transaction, so a single duplicate key makes the insert throw and the
     * whole batch roll back.
     */
    public void addPasswords(List<Password> passwords) {
        if (passwords != null && !passwords.isEmpty()) {
            synchronized (this) {
                getPasswordDao().insertInTx(passwords);
            }
        }
    }


    public void addEvent(Event event) {
        if (event != null) {
            synchronized (this) {
                getEventDao().insert(event);
            }
        }
    }

    /**
     * Events use insertOrReplace, so when the list holds two events with the same key, the later
     * one in the list is what stays stored.
     */
    public void addEvents(List<Event> events) {
        if (events != null && !events.isEmpty()) {
            synchronized (this) {
                getEventDao().insertOrReplaceInTx(events);
            }
        }
    }

    public void addFingerprint(Fingerprint fingerprint) {
        if (fingerprint != null) {
            synchronized (this) {
                getFingerprintDao().insert(fingerprint);
            }
        }
    }

    /**
     * Plain batch insert in one transaction, with the same duplicate-key behaviour as
     * addPasswords.
     */
    public void addFingerprints(List<Fingerprint> fingerprints) {
        if (fingerprints != null && !fingerprints.isEmpty()) {
            synchronized (this) {
                getFingerprintDao().insertInTx(fingerprints);
            }
        }
    }

    public void addTokenBean(TokenBean tokenBean){
        if (tokenBean != null) {
            synchronized (this) {
                getTokenBeanDao().insert(tokenBean);
            }
        }
    }


    /**
     * greenDAO deletes by the entity's key, so only the key field of the passed object decides
     * which row goes.
     */
    public void deleteLock(Lock lock) {
        if (lock != null) {
            synchronized (this) {
                getLockDao().delete(lock);
            }
        }
    }

    public void deletePassword(Password password) {
        if (password != null) {
            synchronized (this) {
                getPasswordDao().delete(password);
            }
        }
    }

    /**
     * Removes all passwords of one lock in a single statement, with the address bound as a
     * parameter of the raw column condition. Matching entities that were already loaded stay in
     * the session's identity scope, so loading one by key afterwards can still return the cached
     * object.
     */
    public void deletePasswords(String bluetooth_mac) {
        synchronized (this) {
            QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
            queryBuilder.where(new WhereCondition.StringCondition(PasswordDao.Properties.Bluetooth_mac.columnName + "=?", bluetooth_mac));
            queryBuilder.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        }
    }


    public void deleteFingerprint(Fingerprint fingerprint) {
        if (fingerprint != null) {
            synchronized (this) {
                getFingerprintDao().delete(fingerprint);
            }
        }
    }

    /**
     * Same bulk delete by address as deletePasswords, for the fingerprint table.
     */
    public void deleteFingerprints(String bluetooth_mac) {
        synchronized (this) {
            QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
            queryBuilder.where(new WhereCondition.StringCondition(FingerprintDao.Properties.Bluetooth_mac.columnName + "=?", bluetooth_mac));
            queryBuilder.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        }
    }

    public void deleteTokenBean(TokenBean tokenBean){
        if (tokenBean != null) {
            synchronized (this) {
                getTokenBeanDao().delete(tokenBean);
            }
        }
    }

    /**
     * Same bulk delete by address, for token beans, used when a lock's token changes.
     */
    public void deleteTokenBeans(String bluetooth_mac){
        synchronized (this) {
            QueryBuilder<TokenBean> queryBuilder = getTokenBeanDao().queryBuilder();
            queryBuilder.where(new WhereCondition.StringCondition(TokenBeanDao.Properties.Bluetooth_mac.columnName + "=?", bluetooth_mac));
            queryBuilder.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        }
    }

    public void deleteEvent(Event event) {
        if (event != null) {
            synchronized (this) {
                getEventDao().delete(event);
            }
        }
    }

    /**
     * Same bulk delete by address, for events.
     */
    public void deleteEvents(String bluetooth_mac) {
        synchronized (this) {
            QueryBuilder<Event> queryBuilder = getEventDao().queryBuilder();
            queryBuilder.where(new WhereCondition.StringCondition(EventDao.Properties.Bluetooth_mac.columnName + "=?", bluetooth_mac));
            queryBuilder.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        }
    }


    /**
     * update matches the row by key. A lock that is not stored yet is not inserted by this call.
     */
    public void updateLock(Lock lock) {
        if (lock != null) {
            synchronized (this) {
                getLockDao().update(lock);
            }
        }
    }

    public void updatePassword(Password password) {
        if (password != null) {
            synchronized (this) {
                getPasswordDao().update(password);
            }
        }
    }



    public void updateFingerprint(Fingerprint fingerprint) {
        if (fingerprint != null) {
            synchronized (this) {
                getFingerprintDao().update(fingerprint);
            }
        }
    }

    public void updateEvent(Event event) {
        if (event != null) {
            synchronized (this) {
                getEventDao().update(event);
            }
        }
    }


    /**
     * Returns the locks of every account, and a list even when the table is empty.
     */
    public List<Lock> getLocksList() {
        return getLockDao().loadAll();
    }

    /**
     * Returns null for an empty account and otherwise a possibly empty list, so callers have to
     * handle both.
     */
    public List<Lock> getLocksList(String account) {     //帐号不能为空
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        QueryBuilder<Lock> queryBuilder = getLockDao().queryBuilder();
        queryBuilder.where(LockDao.Properties.Account.eq(account));
        return queryBuilder.list();
    }

    public Lock getLock(String bluetooth_mac) {     //蓝牙地址不能为空
        if (TextUtils.isEmpty(bluetooth_mac)) {
            return null;
        }
        // load looks up the primary key, which for the lock table is the Bluetooth address.
        return getLockDao().load(bluetooth_mac);
    }

    /**
     * Both conditions must hold. The first match is returned, or null when nothing matches or an
     * argument is empty.
     */
    public Lock getLock(String account, String bluetooth_mac) {     //帐号或者蓝牙地址不能为空
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(bluetooth_mac)) {
            return null;
        }
        QueryBuilder<Lock> queryBuilder = getLockDao().queryBuilder();
        queryBuilder.where(LockDao.Properties.Account.eq(account), LockDao.Properties.Bluetooth_mac.eq(bluetooth_mac));
        List<Lock> locks = queryBuilder.list();
        if (null != locks && !locks.isEmpty()) {
            return locks.get(0);
        }

        return null;
    }


    /**
     * The sync code treats the first row of this result as the stored copy of a server password.
     */
    public List<Password> getPassword(String bluetooth_mac, long auth_id) {
        QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
        queryBuilder.where(PasswordDao.Properties.Bluetooth_mac.eq(bluetooth_mac), PasswordDao.Properties.Auth_id.eq(auth_id));
        return queryBuilder.list();
    }

    public List<Password> getPasswordsList(String bluetooth_mac) {
        QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
        queryBuilder.where(PasswordDao.Properties.Bluetooth_mac.eq(bluetooth_mac));
        return queryBuilder.list();
    }

    /**
     * The second argument is matched against the Addordelete column, so passing DELETED_FROM_LOCK
     * (2) returns the rows marked as removed from the lock.
     */
    public List<Password> getPasswordsList(String bluetooth_mac, int is_delete_from_lock) {
        QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
        queryBuilder.where(PasswordDao.Properties.Bluetooth_mac.eq(bluetooth_mac)).where(PasswordDao.Properties.Addordelete.eq(is_delete_from_lock));
        return queryBuilder.list();
    }

    /**
     * Rows with Addordelete 0 (NORMAL) or 1 (ADD_TO_LOCK) match, which leaves out
     * DELETED_FROM_LOCK (2).
     */
    public List<Password> getUsefulPasswordsList(String bluetooth_mac) {   //有用的密码(正常和添加到锁上的)
        QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
        queryBuilder.where(PasswordDao.Properties.Bluetooth_mac.eq(bluetooth_mac), queryBuilder.or(PasswordDao.Properties.Addordelete.eq(DBFlag.NORMAL), PasswordDao.Properties.Addordelete.eq(DBFlag.ADD_TO_LOCK)));
        return queryBuilder.list();
    }

    public List<Event> getEventsList(String bluetooth_mac) {
        QueryBuilder<Event> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where(EventDao.Properties.Bluetooth_mac.eq(bluetooth_mac));
        return queryBuilder.list();
    }

    public List<Event> getEventsList(String bluetooth_mac, int is_sync) {
        QueryBuilder<Event> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where(EventDao.Properties.Bluetooth_mac.eq(bluetooth_mac)).where(EventDao.Properties.Is_sync.eq(is_sync));
        return queryBuilder.list();
    }

    public List<Event> getOrderlyEventsList(String bluetooth_mac) {  //按发生时间降序排列
        QueryBuilder<Event> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where(EventDao.Properties.Bluetooth_mac.eq(bluetooth_mac)).orderDesc(EventDao.Properties.Event_time);
        return queryBuilder.list();
    }

    /**
     * The two chained where calls are combined with AND, as if both conditions were passed to one
     * call.
     */
    public List<Fingerprint> getFinger(String bluetooth_mac, long finger_id) {
        QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
        queryBuilder.where(FingerprintDao.Properties.Bluetooth_mac.eq(bluetooth_mac)).where(FingerprintDao.Properties.Finger_id.eq(finger_id));
        return queryBuilder.list();
    }

    public List<Fingerprint> getFingersList(String bluetooth_mac) {
        QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
        queryBuilder.where(FingerprintDao.Properties.Bluetooth_mac.eq(bluetooth_mac));
        return queryBuilder.list();
    }

    public List<Fingerprint> getFingersList(String bluetooth_mac, int is_delete_from_lock) {
        QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
        queryBuilder.where(FingerprintDao.Properties.Bluetooth_mac.eq(bluetooth_mac)).where(FingerprintDao.Properties.Addordelete.eq(is_delete_from_lock));
        return queryBuilder.list();
    }

    /**
     * Same filter as getUsefulPasswordsList: NORMAL or ADD_TO_LOCK rows only.
     */
    public List<Fingerprint> getUsefulFingersList(String bluetooth_mac) {   //有用的指纹(正常和添加到锁上的)
        QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
        queryBuilder.where(FingerprintDao.Properties.Bluetooth_mac.eq(bluetooth_mac), queryBuilder.or(FingerprintDao.Properties.Addordelete.eq(DBFlag.NORMAL), FingerprintDao.Properties.Addordelete.eq(DBFlag.ADD_TO_LOCK)));
        return queryBuilder.list();
    }

    public List<TokenBean> getAllTokenBeansList(){
        return getTokenBeanDao().loadAll();
    }

    public List<TokenBean> getTokenBeansList(String bluetooth_mac){
        QueryBuilder<TokenBean> queryBuilder = getTokenBeanDao().queryBuilder();
        queryBuilder.where(TokenBeanDao.Properties.Bluetooth_mac.eq(bluetooth_mac));
        return queryBuilder.list();
    }


    /**
     * A lock counts as unsynced only when its Add_step is MODIFY_CODE (2). Every other step,
     * LOCK_SYNCED (3) included, is left out.
     */
    public List<Lock> getNotSyncLocksList(String account) {   //帐号不能为空
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        QueryBuilder<Lock> queryBuilder = getLockDao().queryBuilder();
        queryBuilder.where(LockDao.Properties.Add_step.eq(DBFlag.MODIFY_CODE), LockDao.Properties.Account.eq(account));
        return queryBuilder.list();
    }

    /**
     * Unlike the per-address queries, this one collects the unsynced rows of every lock in one
     * account. An empty account gives null.
     */
    public List<Password> getNotSyncPasswordsList(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        QueryBuilder<Password> queryBuilder = getPasswordDao().queryBuilder();
        queryBuilder.where(PasswordDao.Properties.Is_sync.eq(DBFlag.NOT_SYNC), PasswordDao.Properties.Account.eq(account));
        return queryBuilder.list();
    }

    public List<Fingerprint> getNotSyncFingersList(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        QueryBuilder<Fingerprint> queryBuilder = getFingerprintDao().queryBuilder();
        queryBuilder.where(FingerprintDao.Properties.Is_sync.eq(DBFlag.NOT_SYNC), FingerprintDao.Properties.Account.eq(account));
        return queryBuilder.list();
    }

    /**
     * Groups the account's unsynced events into one list per lock. Sorting by Lock_id puts each
     * lock's events next to each other, so a single pass that splits at each change of id is
     * enough. For example, ids b, b, a give [[b, b], [a]]. An empty account returns null, and no
     * matching events return an empty outer list.
     */
    public ArrayList<List<Event>> getNotSyncEventsList(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        ArrayList<List<Event>> eventMap=new ArrayList<>();
        QueryBuilder<Event> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where(EventDao.Properties.Is_sync.eq(DBFlag.NOT_SYNC), EventDao.Properties.Account.eq(account)).orderDesc(EventDao.Properties.Lock_id);  //锁的id降序排列
        List<Event> events = queryBuilder.list();
        if(null!=events&&!events.isEmpty()){
            // The empty string marks that no group has been started yet.
            String current_lock_id="";
            List<Event> eventsTemp=new ArrayList<>();
            for(int i=0;i<events.size();i++){
                Event event=events.get(i);
                if(TextUtils.isEmpty(current_lock_id)){  //第一个事件
                    eventsTemp.add(event);
                    current_lock_id=event.getLock_id();
                }else{
                    if(current_lock_id.equals(event.getLock_id())){   //相同的锁的事件
                        eventsTemp.add(event);
                    }else if(!current_lock_id.equals(event.getLock_id())){  //查询到了另一把锁的事件
                        eventMap.add(eventsTemp);  //将当前锁的事件添加到eventMap中
                        current_lock_id=event.getLock_id();  //重新标记
                        eventsTemp=new ArrayList<>();
                        eventsTemp.add(event);     //重新添加
                    }
                }

                // The last group is closed here, because no later change of id would flush it into
                // eventMap.
                if(i==events.size()-1){
                    eventMap.add(eventsTemp);
                }
            }
        }
        return eventMap;
    }
}
