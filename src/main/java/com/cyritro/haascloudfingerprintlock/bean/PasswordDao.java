/*
 * Maps Password objects to rows of the SQLite table PASSWORD through greenDAO. The key is the _id
 * column, declared INTEGER PRIMARY KEY AUTOINCREMENT. A Password with a null id leaves parameter 1
 * unbound in bindValues, SQLite picks the id, and updateKeyAfterInsert stores it back on the
 * entity. The Properties ordinals, the CREATE TABLE column order, the parameter positions in
 * bindValues (ordinal plus one) and the cursor offsets in readKey and both readEntity methods all
 * describe the same 14 columns and must be changed together.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PASSWORD". The key is a row id assigned on insert; auth_id is the
 * password's slot id inside the lock and is not unique across locks.
 */
public class PasswordDao extends AbstractDao<Password, Long> {

    /**
     * createTable and dropTable repeat this name as a literal, so all three must stay in step.
     */
    public static final String TABLENAME = "PASSWORD";

    /**
     * Properties of entity Password.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The field is named id but the column is _id, so SQL written by hand must use _id; the
         * true flag makes it the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * No UNIQUE constraint is declared on AUTH_ID, so nothing here stops two rows of the same
         * lock from sharing a slot id; lookups need LOCK_ID or BLUETOOTH_MAC as well.
         */
        public final static Property Auth_id = new Property(1, Long.class, "auth_id", false, "AUTH_ID");
        public final static Property Lock_id = new Property(2, String.class, "lock_id", false, "LOCK_ID");
        public final static Property Bluetooth_mac = new Property(3, String.class, "bluetooth_mac", false, "BLUETOOTH_MAC");
        public final static Property Account = new Property(4, String.class, "account", false, "ACCOUNT");
        public final static Property Password = new Property(5, String.class, "password", false, "PASSWORD");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        public final static Property Remark = new Property(7, String.class, "remark", false, "REMARK");
        public final static Property Start_time = new Property(8, String.class, "start_time", false, "START_TIME");
        public final static Property End_time = new Property(9, String.class, "end_time", false, "END_TIME");
        /**
         * cycle, addordelete and is_sync are Integer so an unset value can be stored as NULL
         * instead of 0.
         */
        public final static Property Cycle = new Property(10, Integer.class, "cycle", false, "CYCLE");
        public final static Property Addordelete = new Property(11, Integer.class, "addordelete", false, "ADDORDELETE");
        public final static Property Is_sync = new Property(12, Integer.class, "is_sync", false, "IS_SYNC");
        public final static Property Sync_time = new Property(13, String.class, "sync_time", false, "SYNC_TIME");
    };


    public PasswordDao(DaoConfig config) {
        super(config);
    }
    
    public PasswordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true gives CREATE TABLE IF NOT EXISTS, which leaves an existing table and
        // its rows untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids larger than any used before, so the id of a
        // deleted password is never given to a new one. _id is also an alias for the rowid, which
        // is why updateKeyAfterInsert can take rowId as the key.
        db.execSQL("CREATE TABLE " + constraint + "\"PASSWORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"AUTH_ID\" INTEGER," + // 1: auth_id
                "\"LOCK_ID\" TEXT," + // 2: lock_id
                "\"BLUETOOTH_MAC\" TEXT," + // 3: bluetooth_mac
                "\"ACCOUNT\" TEXT," + // 4: account
                "\"PASSWORD\" TEXT," + // 5: password
                "\"TYPE\" TEXT," + // 6: type
                "\"REMARK\" TEXT," + // 7: remark
                "\"START_TIME\" TEXT," + // 8: start_time
                "\"END_TIME\" TEXT," + // 9: end_time
                "\"CYCLE\" INTEGER," + // 10: cycle
                "\"ADDORDELETE\" INTEGER," + // 11: addordelete
                "\"IS_SYNC\" INTEGER," + // 12: is_sync
                "\"SYNC_TIME\" TEXT);"); // 13: sync_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes every stored password; ifExists false throws when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PASSWORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Password entity) {
        // Clearing first matters because unbound parameters then read as NULL; without it, a null
        // field would carry the value bound for the previous entity on a reused statement.
        stmt.clearBindings();
 
        // A null id is left as NULL, which the INTEGER PRIMARY KEY column turns into a fresh id on
        // insert. A non-null id is written as is, so insertOrReplace with it replaces that row.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long auth_id = entity.getAuth_id();
        if (auth_id != null) {
            stmt.bindLong(2, auth_id);
        }
 
        String lock_id = entity.getLock_id();
        if (lock_id != null) {
            stmt.bindString(3, lock_id);
        }
 
        String bluetooth_mac = entity.getBluetooth_mac();
        if (bluetooth_mac != null) {
            stmt.bindString(4, bluetooth_mac);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(5, account);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(6, password);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(8, remark);
        }
 
        String start_time = entity.getStart_time();
        if (start_time != null) {
            stmt.bindString(9, start_time);
        }
 
        String end_time = entity.getEnd_time();
        if (end_time != null) {
            stmt.bindString(10, end_time);
        }
 
        Integer cycle = entity.getCycle();
        if (cycle != null) {
            // Integer cycle is unboxed and widened to long for bindLong.
            stmt.bindLong(11, cycle);
        }
 
        Integer addordelete = entity.getAddordelete();
        if (addordelete != null) {
            stmt.bindLong(12, addordelete);
        }
 
        Integer is_sync = entity.getIs_sync();
        if (is_sync != null) {
            stmt.bindLong(13, is_sync);
        }
 
        String sync_time = entity.getSync_time();
        if (sync_time != null) {
            stmt.bindString(14, sync_time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at column offset+0, where offset is the position of PASSWORD's first column
        // in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Password readEntity(Cursor cursor, int offset) {
        // isNull is tested before each getter so a NULL column becomes a Java null rather than a
        // default number. Arguments go by position to the Password constructor, whose parameter
        // order matches the columns.
        Password entity = new Password( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // auth_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lock_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bluetooth_mac
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // account
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // password
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // remark
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // start_time
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // end_time
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // cycle
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // addordelete
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // is_sync
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // sync_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Password entity, int offset) {
        // Refills an existing object in place, including its id, so every field ends up equal to
        // the row and a NULL column clears what was there.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAuth_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setLock_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBluetooth_mac(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccount(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRemark(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStart_time(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEnd_time(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCycle(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setAddordelete(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setIs_sync(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setSync_time(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Password entity, long rowId) {
        // For example, inserting a Password whose id is null, when the highest id ever used is 6,
        // yields rowId 7; the entity gets id 7, and 7 becomes its key for later updates and
        // deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Password entity) {
        // A null entity gives a null key; an entity that was never inserted also has a null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets AbstractDao update Password rows in place.
        return true;
    }
    
}
