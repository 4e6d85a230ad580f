/*
 * Maps TokenBean objects to rows of the SQLite table TOKEN_BEAN through greenDAO, with nine
 * columns keyed by an autoincrement _id. An entity with a null id gets its id from SQLite on
 * insert, and updateKeyAfterInsert writes that value back onto it. The ordinals in Properties, the
 * CREATE TABLE column order, the parameter positions in bindValues and the cursor offsets in the
 * read methods all refer to the same columns and must change together.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TOKEN_BEAN". The key is a row id assigned on insert.
 */
public class TokenBeanDao extends AbstractDao<TokenBean, Long> {

    /**
     * Repeated as a literal in createTable and dropTable.
     */
    public static final String TABLENAME = "TOKEN_BEAN";

    /**
     * Properties of entity TokenBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The primary key column is named _id, not id, so hand-written SQL must use _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Lock_id = new Property(1, String.class, "lock_id", false, "LOCK_ID");
        public final static Property Bluetooth_mac = new Property(2, String.class, "bluetooth_mac", false, "BLUETOOTH_MAC");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
        public final static Property Remark = new Property(4, String.class, "remark", false, "REMARK");
        public final static Property Create_time = new Property(5, String.class, "create_time", false, "CREATE_TIME");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        /**
         * Integer columns stay null when unset and are stored as NULL.
         */
        public final static Property Addordelete = new Property(7, Integer.class, "addordelete", false, "ADDORDELETE");
        public final static Property Is_sync = new Property(8, Integer.class, "is_sync", false, "IS_SYNC");
    };


    public TokenBeanDao(DaoConfig config) {
        super(config);
    }
    
    public TokenBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws when TOKEN_BEAN already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id carries a constraint, so nothing stops two rows from having the same LOCK_ID,
        // BLUETOOTH_MAC and VALUE.
        db.execSQL("CREATE TABLE " + constraint + "\"TOKEN_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOCK_ID\" TEXT," + // 1: lock_id
                "\"BLUETOOTH_MAC\" TEXT," + // 2: bluetooth_mac
                "\"VALUE\" TEXT," + // 3: value
                "\"REMARK\" TEXT," + // 4: remark
                "\"CREATE_TIME\" TEXT," + // 5: create_time
                "\"TYPE\" TEXT," + // 6: type
                "\"ADDORDELETE\" INTEGER," + // 7: addordelete
                "\"IS_SYNC\" INTEGER);"); // 8: is_sync
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TOKEN_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TokenBean entity) {
        // Resetting all parameters to NULL first keeps a null field from inheriting a value bound
        // for an earlier entity.
        stmt.clearBindings();
 
        // Parameter numbers run one above the ordinal: id, ordinal 0, binds at 1, and is_sync,
        // ordinal 8, binds at 9. Leaving a null id unbound lets SQLite choose it.
        Long id = entity.getId();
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
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }
 
        String create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindString(6, create_time);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        Integer addordelete = entity.getAddordelete();
        if (addordelete != null) {
            stmt.bindLong(8, addordelete);
        }
 
        Integer is_sync = entity.getIs_sync();
        if (is_sync != null) {
            stmt.bindLong(9, is_sync);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset+0, where offset is the cursor index of TOKEN_BEAN's first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TokenBean readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull so NULL maps to null, not a default. Constructor
        // arguments are positional, so their order must match TokenBean's constructor.
        TokenBean entity = new TokenBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lock_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bluetooth_mac
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remark
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // create_time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // addordelete
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // is_sync
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TokenBean entity, int offset) {
        // Overwrites every field, id included, so the object matches the row exactly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLock_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBluetooth_mac(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreate_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddordelete(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setIs_sync(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TokenBean entity, long rowId) {
        // _id is the rowid alias, so rowId is the new key. If the last id handed out was 11, an
        // insert yields 12, and setId(12) makes later updates hit that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TokenBean entity) {
        // A null entity gives a null key, as does an entity not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true permits updates to existing TOKEN_BEAN rows.
        return true;
    }
    
}
