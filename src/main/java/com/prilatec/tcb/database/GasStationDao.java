/*
 * Maps GasStation objects to rows of the GAS_STATION table for greenDAO's AbstractDao, which calls
 * bindValues when writing and readEntity when reading. Column order must therefore agree in three
 * places: the Property ordinals, the CREATE TABLE column list and the parameter positions in
 * bindValues. Every column is TEXT, including the coordinates in LNG and LAT, so values are stored
 * and returned exactly as the strings the entity holds. The key type is Void and each key method
 * returns null, so rows are not tracked by key.
 */
package com.prilatec.tcb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GAS_STATION".
 */
public class GasStationDao extends AbstractDao<GasStation, Void> {

    public static final String TABLENAME = "GAS_STATION";

    /**
     * Properties of entity GasStation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor offset this column is read from in readEntity; the false flag
         * marks ID as not the primary key, even though createTable declares it UNIQUE.
         */
        public final static Property Id = new Property(0, String.class, "Id", false, "ID");
        public final static Property Name = new Property(1, String.class, "Name", false, "NAME");
        public final static Property Addr = new Property(2, String.class, "Addr", false, "ADDR");
        public final static Property Tel = new Property(3, String.class, "Tel", false, "TEL");
        /**
         * LNG and LAT are strings here, so any numeric parsing of coordinates happens outside this
         * class.
         */
        public final static Property Lng = new Property(4, String.class, "Lng", false, "LNG");
        public final static Property Lat = new Property(5, String.class, "Lat", false, "LAT");
    }

    public GasStationDao(DaoConfig config) {
        super(config);
    }
    
    public GasStationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is UNIQUE but may be NULL; SQLite lets several rows hold NULL in a UNIQUE column,
        // while two rows with the same non-null ID conflict.
        db.execSQL("CREATE TABLE " + constraint + "\"GAS_STATION\" (" +
                "\"ID\" TEXT UNIQUE ," + // 0: Id
                "\"NAME\" TEXT," + // 1: Name
                "\"ADDR\" TEXT," + // 2: Addr
                "\"TEL\" TEXT," + // 3: Tel
                "\"LNG\" TEXT," + // 4: Lng
                "\"LAT\" TEXT);"); // 5: Lat
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GAS_STATION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GasStation entity) {
        // Clearing first matters because the statement is reused: a null field below binds
        // nothing, and only this clear makes that parameter NULL rather than the previous entity's
        // value.
        stmt.clearBindings();
 
        String Id = entity.getId();
        if (Id != null) {
            // SQLiteStatement parameters are 1-based, so Property ordinal n is bound at position n
            // + 1.
            stmt.bindString(1, Id);
        }
 
        String Name = entity.getName();
        if (Name != null) {
            stmt.bindString(2, Name);
        }
 
        String Addr = entity.getAddr();
        if (Addr != null) {
            stmt.bindString(3, Addr);
        }
 
        String Tel = entity.getTel();
        if (Tel != null) {
            stmt.bindString(4, Tel);
        }
 
        String Lng = entity.getLng();
        if (Lng != null) {
            stmt.bindString(5, Lng);
        }
 
        String Lat = entity.getLat();
        if (Lat != null) {
            stmt.bindString(6, Lat);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With a Void key nothing is read from the cursor.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public GasStation readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the row, so the six columns are read
        // at offset to offset + 5 in table order; a NULL column becomes a null field.
        GasStation entity = new GasStation(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Addr
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Tel
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Lng
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // Lat
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GasStation entity, int offset) {
        // Refills an existing entity in place, setting every field, including to null, so no stale
        // value survives from its previous row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddr(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLng(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLat(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(GasStation entity, long rowId) {
        // The SQLite rowId is discarded because the entity has no key field to receive it.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(GasStation entity) {
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
