/*
 * Persists OfflineCaching entities in the OFFLINE_CACHING table for greenDAO: bindValues writes an
 * entity's four fields into an insert or update statement, and the readEntity overloads turn a
 * cursor row back into one. The Long key lives in the _id column, which as INTEGER PRIMARY KEY is
 * SQLite's rowid, so an entity inserted with a null id receives the row id SQLite assigns. Dates
 * cross the boundary as epoch milliseconds.
 */
package com.prilatec.tcb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_CACHING".
 */
public class OfflineCachingDao extends AbstractDao<OfflineCaching, Long> {

    public static final String TABLENAME = "OFFLINE_CACHING";

    /**
     * Properties of entity OfflineCaching.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks _id as the primary key, which readKey and getKey expose as the Long
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property JsonId = new Property(1, String.class, "jsonId", false, "JSON_ID");
        public final static Property Json = new Property(2, String.class, "json", false, "JSON");
        /**
         * Stored as an INTEGER count of milliseconds since the epoch, not as text.
         */
        public final static Property CachDate = new Property(3, java.util.Date.class, "cachDate", false, "CACH_DATE");
    };


    public OfflineCachingDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineCachingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // JSON_ID is UNIQUE: a plain insert of a second row with an existing non-null jsonId
        // fails, while an insert-or-replace removes the older row first.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_CACHING\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"JSON_ID\" TEXT UNIQUE ," + // 1: jsonId
                "\"JSON\" TEXT," + // 2: json
                "\"CACH_DATE\" INTEGER);"); // 3: cachDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_CACHING\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineCaching entity) {
        // Clears leftover bindings so a null field ends up as NULL; for a null id that lets SQLite
        // choose the rowid.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jsonId = entity.getJsonId();
        if (jsonId != null) {
            stmt.bindString(2, jsonId);
        }
 
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
 
        java.util.Date cachDate = entity.getCachDate();
        if (cachDate != null) {
            // Example: a Date 1500 ms after the epoch is stored as 1500, and readEntity rebuilds
            // it with new Date(1500).
            stmt.bindLong(4, cachDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL _id, so a key is not guaranteed.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineCaching readEntity(Cursor cursor, int offset) {
        // Columns are read by offset in table order; a NULL CACH_DATE gives a null date rather
        // than a Date at the epoch.
        OfflineCaching entity = new OfflineCaching(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jsonId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // json
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // cachDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineCaching entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJsonId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCachDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OfflineCaching entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes by key find this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineCaching entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
