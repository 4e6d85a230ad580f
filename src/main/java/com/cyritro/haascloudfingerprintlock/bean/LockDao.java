/*
 * Maps Lock objects to rows of the SQLite table LOCK through greenDAO's AbstractDao. Properties
 * gives each column an ordinal. bindValues writes field N to statement parameter N+1, and readKey
 * and both readEntity methods read it from cursor column offset+N, so the ordinals, the CREATE
 * TABLE column order and these three methods must change together. The key is the String
 * bluetooth_mac rather than a row id, so updateKeyAfterInsert returns the address already on the
 * entity. createTable and dropTable are static and take the database directly, so they can run
 * before any LockDao exists.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LOCK". The key is the Bluetooth address, so insertOrReplace of a lock
 * with a known address overwrites its row.
 */
public class LockDao extends AbstractDao<Lock, String> {

    /**
     * The same name is written as a literal inside createTable and dropTable, so renaming the
     * table means changing all three.
     */
    public static final String TABLENAME = "LOCK";

    /**
     * Properties of entity Lock.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks this as the primary key; ordinal 0 is the cursor column readKey uses
         * and parameter 1 in bindValues.
         */
        public final static Property Bluetooth_mac = new Property(0, String.class, "bluetooth_mac", true, "BLUETOOTH_MAC");
        public final static Property Lock_id = new Property(1, String.class, "lock_id", false, "LOCK_ID");
        public final static Property Lock_code = new Property(2, String.class, "lock_code", false, "LOCK_CODE");
        public final static Property Remark = new Property(3, String.class, "remark", false, "REMARK");
        public final static Property Lock_token = new Property(4, String.class, "lock_token", false, "LOCK_TOKEN");
        public final static Property Address = new Property(5, String.class, "address", false, "ADDRESS");
        public final static Property Account = new Property(6, String.class, "account", false, "ACCOUNT");
        /**
         * The three Integer columns are boxed so an unset value stays null and is stored as SQL
         * NULL instead of 0.
         */
        public final static Property Addordelete = new Property(7, Integer.class, "addordelete", false, "ADDORDELETE");
        public final static Property Add_step = new Property(8, Integer.class, "add_step", false, "ADD_STEP");
        public final static Property Is_active = new Property(9, Integer.class, "is_active", false, "IS_ACTIVE");
        public final static Property Sync_time = new Property(10, String.class, "sync_time", false, "SYNC_TIME");
        public final static Property Last_event_time = new Property(11, String.class, "last_event_time", false, "LAST_EVENT_TIME");
        public final static Property Last_status_time = new Property(12, String.class, "last_status_time", false, "LAST_STATUS_TIME");
        public final static Property Mcu_version = new Property(13, String.class, "mcu_version", false, "MCU_VERSION");
    };


    public LockDao(DaoConfig config) {
        super(config);
    }
    
    public LockDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "LOCK" and does
        // nothing on a database that already has the table; with false, execSQL throws if the
        // table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BLUETOOTH_MAC is a TEXT primary key, so SQLite keeps its own hidden rowid apart from it;
        // the rowid passed to updateKeyAfterInsert is that hidden value, not the key.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCK\" (" + //
                "\"BLUETOOTH_MAC\" TEXT PRIMARY KEY ," + // 0: bluetooth_mac
                "\"LOCK_ID\" TEXT," + // 1: lock_id
                "\"LOCK_CODE\" TEXT," + // 2: lock_code
                "\"REMARK\" TEXT," + // 3: remark
                "\"LOCK_TOKEN\" TEXT," + // 4: lock_token
                "\"ADDRESS\" TEXT," + // 5: address
                "\"ACCOUNT\" TEXT," + // 6: account
                "\"ADDORDELETE\" INTEGER," + // 7: addordelete
                "\"ADD_STEP\" INTEGER," + // 8: add_step
                "\"IS_ACTIVE\" INTEGER," + // 9: is_active
                "\"SYNC_TIME\" TEXT," + // 10: sync_time
                "\"LAST_EVENT_TIME\" TEXT," + // 11: last_event_time
                "\"LAST_STATUS_TIME\" TEXT," + // 12: last_status_time
                "\"MCU_VERSION\" TEXT);"); // 13: mcu_version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Lock entity) {
        // The statement may be reused for several entities, and clearBindings resets every
        // parameter to NULL, so a field skipped below because it is null is written as NULL
        // instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // Parameters are 1-based, so each field binds at its ordinal plus one: bluetooth_mac,
        // ordinal 0, goes to 1, and mcu_version, ordinal 13, goes to 14.
        String bluetooth_mac = entity.getBluetooth_mac();
        if (bluetooth_mac != null) {
            stmt.bindString(1, bluetooth_mac);
        }
 
        String lock_id = entity.getLock_id();
        if (lock_id != null) {
            stmt.bindString(2, lock_id);
        }
 
        String lock_code = entity.getLock_code();
        if (lock_code != null) {
            stmt.bindString(3, lock_code);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(4, remark);
        }
 
        String lock_token = entity.getLock_token();
        if (lock_token != null) {
            stmt.bindString(5, lock_token);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(6, address);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(7, account);
        }
 
        Integer addordelete = entity.getAddordelete();
        if (addordelete != null) {
            // The Integer is unboxed and widened to long; SQLite stores it in the INTEGER column
            // and readEntity reads it back with getInt.
            stmt.bindLong(8, addordelete);
        }
 
        Integer add_step = entity.getAdd_step();
        if (add_step != null) {
            stmt.bindLong(9, add_step);
        }
 
        Integer is_active = entity.getIs_active();
        if (is_active != null) {
            stmt.bindLong(10, is_active);
        }
 
        String sync_time = entity.getSync_time();
        if (sync_time != null) {
            stmt.bindString(11, sync_time);
        }
 
        String last_event_time = entity.getLast_event_time();
        if (last_event_time != null) {
            stmt.bindString(12, last_event_time);
        }
 
        String last_status_time = entity.getLast_status_time();
        if (last_status_time != null) {
            stmt.bindString(13, last_status_time);
        }
 
        String mcu_version = entity.getMcu_version();
        if (mcu_version != null) {
            stmt.bindString(14, mcu_version);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the index of LOCK's first column in the cursor, so the key is read from column
        // offset+0 whatever columns come before it.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Lock readEntity(Cursor cursor, int offset) {
        // The isNull check on each column keeps an SQL NULL as a Java null; without it getInt
        // would have to return some int for an unset column. Arguments are passed by position, so
        // their order must follow the Lock constructor.
        Lock entity = new Lock( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bluetooth_mac
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lock_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lock_code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // remark
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lock_token
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // address
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // account
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // addordelete
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // add_step
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // is_active
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // sync_time
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // last_event_time
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // last_status_time
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // mcu_version
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Lock entity, int offset) {
        // Overwrites every field of an existing instance, the key included, so a NULL column
        // clears the field instead of leaving the old value; the column offsets match the
        // constructor call above.
        entity.setBluetooth_mac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLock_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLock_code(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRemark(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLock_token(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAccount(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddordelete(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setAdd_step(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setIs_active(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setSync_time(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLast_event_time(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLast_status_time(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMcu_version(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Lock entity, long rowId) {
        // rowId is ignored because the key is the address the caller already set, and LOCK has no
        // column for the rowid. A Lock inserted with a null address therefore returns a null key.
        return entity.getBluetooth_mac();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Lock entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getBluetooth_mac();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that Lock rows may be updated in place.
        return true;
    }
    
}
