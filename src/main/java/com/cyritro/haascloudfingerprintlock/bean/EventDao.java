/*
 * Maps Event objects to and from the EVENT table for greenDAO's AbstractDao, which calls these
 * hooks while it performs the actual inserts, loads and updates. Column position is the contract
 * shared by every method. The Properties ordinals, the CREATE TABLE order, the bind indexes and
 * the cursor offsets all follow the same nine-column sequence, and the Event constructor takes its
 * arguments in that order too. Reordering or inserting a column means changing all of these
 * together and raising DaoMaster.SCHEMA_VERSION.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "EVENT". The key is a row id assigned on insert. Event's content is not
 * a column, so events read back from the table have none.
 */
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property records the ordinal, Java type, field name, whether it is the key, and the
         * column name. The key column is _id, not ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Lock_id = new Property(1, String.class, "lock_id", false, "LOCK_ID");
        public final static Property Bluetooth_mac = new Property(2, String.class, "bluetooth_mac", false, "BLUETOOTH_MAC");
        public final static Property Account = new Property(3, String.class, "account", false, "ACCOUNT");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Event_time = new Property(5, String.class, "event_time", false, "EVENT_TIME");
        /**
         * Name has ordinal 6, so bindValues binds it at index 7, readEntity reads it at offset +
         * 6, and the constructor takes it as its seventh argument.
         */
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Is_sync = new Property(7, Integer.class, "is_sync", false, "IS_SYNC");
        public final static Property Addordelete = new Property(8, Integer.class, "addordelete", false, "ADDORDELETE");
    };


    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing for an existing table. Without it, creating
        // over an existing table fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT means SQLite never hands out a row id again after its row has been
        // deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOCK_ID\" TEXT," + // 1: lock_id
                "\"BLUETOOTH_MAC\" TEXT," + // 2: bluetooth_mac
                "\"ACCOUNT\" TEXT," + // 3: account
                "\"TYPE\" TEXT," + // 4: type
                "\"EVENT_TIME\" TEXT," + // 5: event_time
                "\"NAME\" TEXT," + // 6: name
                "\"IS_SYNC\" INTEGER," + // 7: is_sync
                "\"ADDORDELETE\" INTEGER);"); // 8: addordelete
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Clearing first matters because the statement is reused. A null field below is simply not
        // bound, and only this clear turns it into SQL NULL instead of leaving the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String lock_id = entity.getLock_id();
        if (lock_id != null) {
            stmt.bindString(2, lock_id);
        }
 
        String bluetooth_mac = entity.getBluetooth_mac();
        if (bluetooth_mac != null) {
            stmt.bindString(3, bluetooth_mac);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(4, account);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        String event_time = entity.getEvent_time();
        if (event_time != null) {
            stmt.bindString(6, event_time);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }
 
        Integer is_sync = entity.getIs_sync();
        if (is_sync != null) {
            stmt.bindLong(8, is_sync);
        }
 
        Integer addordelete = entity.getAddordelete();
        if (addordelete != null) {
            stmt.bindLong(9, addordelete);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. It is 0 for a plain query
        // and nonzero when other columns come before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Creates a new Event in which each NULL column becomes null rather than a default value.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lock_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bluetooth_mac
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // account
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // event_time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // is_sync
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // addordelete
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Refills an existing instance instead of creating one. It overwrites every column field,
        // id included, and leaves content as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLock_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBluetooth_mac(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccount(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEvent_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIs_sync(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setAddordelete(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Called after an insert with the row id SQLite assigned, so the entity learns its key in
        // place.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that update may be called for these entities.
        return true;
    }
    
}
