/*
 * Reconciles the local database with lists fetched from the server for locks, passwords,
 * fingerprints and events, with one static method per entity and no shared state between them.
 * Each method builds a merged list in memory, deletes the local rows it was given, and then writes
 * the merged list back through the DBHelper singleton. Local rows that were added but not yet
 * synced are carried over. For passwords and fingerprints, a stored row whose sync time sorts
 * after the server copy's replaces that copy. The DBHelper calls run one after another, with no
 * transaction around the whole merge.
 */
package com.cyritro.haascloudfingerprintlock.datasyncutils;

import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步数据
 */
public class DataSyncUtils {

    /**
     * 与服务器端比较，更新数据库中的的锁数据
     *
     * @param dbLocks
     * @param httpLocks
     */
    public static void syncLocksData(List<Lock> dbLocks, List<Lock> httpLocks) {
        // Collects only the local locks not yet marked LOCK_SYNCED. Synced locks are left out here
        // and come back only if the server list contains them.
        List<Lock> finalLocks = new ArrayList<>();
        for (Lock lock : dbLocks) {
            if (DBFlag.LOCK_SYNCED == lock.getAdd_step()) {   //锁已经同步过了
                String last_event_time = lock.getLast_event_time();  //上一次事件读取时间
                String last_status_time = lock.getLast_status_time();  //上一次状态读取时间
                for (Lock httpLock : httpLocks) {
                    // A matching server lock takes over the local read timestamps, so the next
                    // event and status reads continue from where they stopped. The break ends the
                    // search at the first match.
                    if (httpLock.equals(lock)) {
                        httpLock.setLast_status_time(last_status_time);
                        httpLock.setLast_event_time(last_event_time);

                        // Both tokens must be non-null. When the token changed, every password,
                        // fingerprint and token bean stored under this lock's Bluetooth address is
                        // removed.
                        if(!httpLock.getLock_token().equals(lock.getLock_token())){  //锁的token变了,需要处理数据库中的锁的密码，公钥等
                            String bluetooth_mac = lock.getBluetooth_mac();
                            DBHelper.getInstance().deletePasswords(bluetooth_mac);           //先删除密码
                            DBHelper.getInstance().deleteFingerprints(bluetooth_mac);        //先删除指纹
                            DBHelper.getInstance().deleteTokenBeans(bluetooth_mac);          //先删除公钥
                        }
                        break;
                    }
                }
            } else {
                finalLocks.add(lock);
            }
            // Every local lock is deleted, whatever its step, and survives only through
            // finalLocks. If both lists yield nothing, addLocks writes nothing and these rows are
            // simply gone.
            DBHelper.getInstance().deleteLock(lock);   //先删除，再添加
        }
        // Server locks come before the local ones, so insertOrReplace lets an unsynced local lock
        // overwrite the server's copy with the same Bluetooth address.
        finalLocks.addAll(0, httpLocks);  //锁的相关数据
        DBHelper.getInstance().addLocks(finalLocks);
    }


    /**
     * 与服务器端比较，更新数据库中的的密码数据
     *
     * @param dbPasswords
     * @param httpPasswords
     */
    public static void syncPasswordsData(List<Password> dbPasswords, List<Password> httpPasswords) {
        List<Password> finalPasswords = new ArrayList<>();
        List<Long> keptIds = new ArrayList<>();   //第一轮已保留的本地数据
        for (Password password : httpPasswords) {
            // auth_id must be non-null: getPassword takes a primitive long, so a null would throw
            // while unboxing.
            Long auth_id = password.getAuth_id();   //authid是唯一的
            String bluetooth_mac = password.getBluetooth_mac();
            List<Password> findPasswords = DBHelper.getInstance().getPassword(bluetooth_mac, auth_id);
            if (findPasswords == null || findPasswords.isEmpty()) {  //找不到数据，直接添加到finalPasswords中
                finalPasswords.add(password);
            } else {  //查询到有数据
                Password findPassword = findPasswords.get(0);
                String findSync_time = findPassword.getSync_time();
                String sync_time = password.getSync_time();
                // Both sync times must be non-null. This is plain string ordering, so it follows
                // time only if the stored format sorts that way. Equal strings give 0, and the
                // server copy wins.
                int result = findSync_time.compareTo(sync_time);   //同步时间，查询数据比httpPassword新
                if (result > 0) {
                    finalPasswords.add(findPassword); //以新的为准
                    // Remembering the id lets the second loop skip this row, which would otherwise
                    // be added a second time when it is also an unsynced addition.
                    keptIds.add(findPassword.getId());
                } else {     //同步时间，查询数据比httpPassword旧
                    finalPasswords.add(password);
                }
            }
        }
        // A local password missing from the server list survives only while it is an unsynced
        // addition to the lock. A row the first loop already kept is not added twice.
        for (Password password : dbPasswords) {
            Integer addordelete = password.getAddordelete();
            Integer is_sync = password.getIs_sync();
            // The flags are unboxed for the comparisons, so a null addordelete or is_sync throws
            // NullPointerException.
            if (DBFlag.ADD_TO_LOCK == addordelete && DBFlag.NOT_SYNC==is_sync && !keptIds.contains(password.getId())) {  //添加到锁上并且未同步的密码
                finalPasswords.add(password);
            }
            // Every passed-in row is deleted, even one kept above, because addPasswords uses a
            // plain insert, which would clash with a stored row holding the same key.
            DBHelper.getInstance().deletePassword(password);    //先删除，再添加
        }
        DBHelper.getInstance().addPasswords(finalPasswords);    //添加更新之后的密码
    }

    /**
     * 与服务器端比较，更新数据库中的的指纹数据
     *
     * @param dbFingerprints
     * @param httpFingerprints
     */
    public static void syncFingerprintsData(List<Fingerprint> dbFingerprints, List<Fingerprint> httpFingerprints) {
        List<Fingerprint> finalFingerprints = new ArrayList<>();
        List<Long> keptIds = new ArrayList<>();   //第一轮已保留的本地数据
        for (Fingerprint fingerprint : httpFingerprints) {
            Long finger_id = fingerprint.getFinger_id();
            String bluetooth_mac = fingerprint.getBluetooth_mac();
            // This is the same merge as for passwords, keyed by address and finger_id. finger_id
            // must be non-null because getFinger takes a primitive long.
            List<Fingerprint> findFingerprints = DBHelper.getInstance().getFinger(bluetooth_mac, finger_id);
            if (findFingerprints == null || findFingerprints.isEmpty()) {  //找不到数据，直接添加到finalFingerprints中
                finalFingerprints.add(fingerprint);
            } else {  //查询到有数据
                Fingerprint findFingerprint = findFingerprints.get(0);
                String findSync_time = findFingerprint.getSync_time();
                String sync_time = fingerprint.getSync_time();
                // As with passwords, a positive string comparison means the stored row is newer,
                // and a tie keeps the server copy.
                int result = findSync_time.compareTo(sync_time);
                if (result > 0) {  //同步时间，查询数据比httpFingerprint新
                    finalFingerprints.add(findFingerprint);   //以新的为准
                    keptIds.add(findFingerprint.getId());
                } else {
                    finalFingerprints.add(fingerprint);
                }
            }
        }
        for (Fingerprint fingerprint : dbFingerprints) {
            Integer addordelete = fingerprint.getAddordelete();
            Integer is_sync = fingerprint.getIs_sync();
            if (DBFlag.ADD_TO_LOCK == addordelete && DBFlag.NOT_SYNC==is_sync && !keptIds.contains(fingerprint.getId())) {  //添加到锁上并且未同步的指纹
                finalFingerprints.add(fingerprint);
            }
            DBHelper.getInstance().deleteFingerprint(fingerprint);    //先删除，再添加
        }
        DBHelper.getInstance().addFingerprints(finalFingerprints);    //添加更新之后的指纹
    }

    /**
     * 与服务器端比较，更新数据库中的的事件数据
     *
     * @param dbEvents
     * @param httpEvents
     */
    public static void syncEventsData(List<Event> dbEvents, List<Event> httpEvents) {
        List<Event> finalEvents = new ArrayList<>();
        for (Event event : dbEvents) {
            Integer is_sync = event.getIs_sync();
            // Only locally added events still waiting for upload are kept. Server events are
            // appended after them, and because addEvents uses insertOrReplace, a server event with
            // the same key as a local one overwrites it.
            if(DBFlag.ADD_TO_LOCK==event.getAddordelete() && is_sync==DBFlag.NOT_SYNC){  //之前的事件用户未删除，并且未同步
                finalEvents.add(event);
            }
        }
        // The delete removes every event stored under the first event's address, so all dbEvents
        // are expected to belong to one lock. With an empty list nothing is deleted, and the
        // server events are only added.
        if (!dbEvents.isEmpty()) {
            DBHelper.getInstance().deleteEvents(dbEvents.get(0).getBluetooth_mac());    //先删除，再添加
        }
        finalEvents.addAll(httpEvents);                                             //添加服务器端的事件
        DBHelper.getInstance().addEvents(finalEvents);
    }

}
