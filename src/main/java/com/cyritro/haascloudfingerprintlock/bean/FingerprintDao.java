/*
 * Maps Fingerprint objects to the FINGERPRINT table through the same AbstractDao hooks that
 * EventDao implements, here over ten columns. Ordinals, the CREATE TABLE order, bind indexes
 * (ordinal + 1) and cursor offsets must stay aligned. readEntity relies on the Fingerprint
 * constructor taking its arguments in this same order. The layout differs from EVENT because here
 * addordelete comes before is_sync, so code copied between the two DAOs has to be renumbered.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FINGERPRINT". The key is a row id assigned on insert.
 */
public class FingerprintDao extends AbstractDao<Fingerprint, Long> {

    public static final String TABLENAME = "FINGERPRINT";

    /**
     * Properties of entity Fingerprint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only key property and maps to _id. finger_id is an ordinary column, not the
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * finger_id is a Long, stored as INTEGER and read back with getLong.
         */
        public final static Property Finger_id = new Property(1, Long.class, "finger_id", false, "FINGER_ID");
        public final static Property Account = new Property(2, String.class, "account", false, "ACCOUNT");
        public final static Property Bluetooth_mac = new Property(3, String.class, "bluetooth_mac", false, "BLUETOOTH_MAC");
        public final static Property Lock_id = new Property(4, String.class, "lock_id", false, "LOCK_ID");
        public final static Property Username = new Property(5, String.class, "username", false, "USERNAME");
        public final static Property Remark = new Property(6, String.class, "remark", false, "REMARK");
        public final static Property Addordelete = new Property(7, Integer.class, "addordelete", false, "ADDORDELETE");
        public final static Property Is_sync = new Property(8, Integer.class, "is_sync", false, "IS_SYNC");
        /**
         * Sync_time has ordinal 9, so it is bound at index 10 and read at offset + 9, making it
         * the last column.
         */
        public final static Property Sync_time = new Property(9, String.class, "sync_time", false, "SYNC_TIME");
    };


    public FingerprintDao(DaoConfig config) {
        super(config);
    }
    
    public FingerprintDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when asked for, and DaoMaster's OpenHelper.onCreate passes
        // false.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps _id values increasing and never reuses one freed by a delete.
        db.execSQL("CREATE TABLE " + constraint + "\"FINGERPRINT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FINGER_ID\" INTEGER," + // 1: finger_id
                "\"ACCOUNT\" TEXT," + // 2: account
                "\"BLUETOOTH_MAC\" TEXT," + // 3: bluetooth_mac
                "\"LOCK_ID\" TEXT," + // 4: lock_id
                "\"USERNAME\" TEXT," + // 5: username
                "\"REMARK\" TEXT," + // 6: remark
                "\"ADDORDELETE\" INTEGER," + // 7: addordelete
                "\"IS_SYNC\" INTEGER," + // 8: is_sync
                "\"SYNC_TIME\" TEXT);"); // 9: sync_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FINGERPRINT\"";
        // DevOpenHelper passes ifExists as true, so a missing table does not stop its
        // drop-and-recreate.
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Fingerprint entity) {
        // The statement is reused between entities, and clearing it makes each null field below
        // end up as SQL NULL instead of the prior entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Left unbound when null, so an insert gets its row id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long finger_id = entity.getFinger_id();
        // A null finger_id is stored as NULL, not 0.
        if (finger_id != null) {
            stmt.bindLong(2, finger_id);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        String bluetooth_mac = entity.getBluetooth_mac();
        if (bluetooth_mac != null) {
            stmt.bindString(4, bluetooth_mac);
        }
 
        String lock_id = entity.getLock_id();
        if (lock_id != null) {
            stmt.bindString(5, lock_id);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(6, username);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(7, remark);
        }
 
        Integer addordelete = entity.getAddordelete();
        if (addordelete != null) {
            stmt.bindLong(8, addordelete);
        }
 
        Integer is_sync = entity.getIs_sync();
        if (is_sync != null) {
            stmt.bindLong(9, is_sync);
        }
 
        String sync_time = entity.getSync_time();
        if (sync_time != null) {
            stmt.bindString(10, sync_time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at the first FINGERPRINT column in the cursor row, and the key is the
        // column at that position.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Fingerprint readEntity(Cursor cursor, int offset) {
        // Builds a fresh instance in which a NULL in any column, finger_id included, comes back as
        // null.
        Fingerprint entity = new Fingerprint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // finger_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // account
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bluetooth_mac
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lock_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // username
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // remark
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // addordelete
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // is_sync
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // sync_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Fingerprint entity, int offset) {
        // Overwrites every field of the given instance in place, including id, so an object
        // already held by callers is updated rather than replaced.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFinger_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAccount(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBluetooth_mac(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLock_id(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUsername(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemark(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddordelete(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setIs_sync(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSync_time(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Fingerprint entity, long rowId) {
        // Writes the SQLite row id back into the entity so that later updates and deletes can find
        // its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Fingerprint entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits update calls on fingerprint rows.
        return true;
    }
    
}
