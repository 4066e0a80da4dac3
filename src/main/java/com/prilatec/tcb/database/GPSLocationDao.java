/*
 * Maps GPSLocation objects to the GPSLOCATION table. It creates and drops the table, binds entity
 * fields to statement slots for inserts and updates, and reads cursor rows back into entities.
 * Column positions follow the Properties ordinals, so createTable, bindValues and readEntity must
 * list the columns in the same order. A null id is left unbound so that SQLite assigns one, and
 * updateKeyAfterInsert writes it back to the entity.
 */
package com.prilatec.tcb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GPSLOCATION".
*/
public class GPSLocationDao extends AbstractDao<GPSLocation, Long> {

    public static final String TABLENAME = "GPSLOCATION";

    /**
     * Properties of entity GPSLocation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first number is the column's ordinal, which the reads below use as an offset; true
         * marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, String.class, "Time", false, "TIME");
        public final static Property Lon = new Property(2, Double.class, "Lon", false, "LON");
        public final static Property Lat = new Property(3, Double.class, "Lat", false, "LAT");
    };


    public GPSLocationDao(DaoConfig config) {
        super(config);
    }
    
    public GPSLocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing an id, even after rows such as uploaded fixes
        // are deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"GPSLOCATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME\" TEXT," + // 1: Time
                "\"LON\" REAL," + // 2: Lon
                "\"LAT\" REAL);"); // 3: Lat
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GPSLOCATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GPSLocation entity) {
        // Clearing first makes any field skipped below bind as NULL, rather than keep the previous
        // entity's value in a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement slots are 1-based while Properties ordinals are 0-based, so each slot is
            // its ordinal plus one.
            stmt.bindLong(1, id);
        }
 
        String Time = entity.getTime();
        if (Time != null) {
            stmt.bindString(2, Time);
        }
 
        Double Lon = entity.getLon();
        if (Lon != null) {
            stmt.bindDouble(3, Lon);
        }
 
        Double Lat = entity.getLat();
        if (Lat != null) {
            stmt.bindDouble(4, Lat);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; each column is read at
        // offset plus its ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    public GPSLocation readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull so that a NULL becomes a null field, not whatever
        // getLong or getDouble return for it.
        GPSLocation entity = new GPSLocation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Time
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // Lon
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3) // Lat
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GPSLocation entity, int offset) {
        // Overwrites every field of an existing object in place, setting absent values to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTime(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLon(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setLat(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GPSLocation entity, long rowId) {
        // The rowId from SQLite becomes the entity's id, so the same object can be updated or
        // deleted by key right after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GPSLocation entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls be used for this entity.
        return true;
    }
    
}
