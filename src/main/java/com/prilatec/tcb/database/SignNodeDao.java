/*
 * Persists SignNode objects in the SIGN_NODE table for greenDAO, keyed on the String NodeCode.
 * bindValues writes the eleven fields to statement positions 1 to 11, and the readEntity overloads
 * read them back from cursor columns offset to offset + 10. The Property ordinals, the CREATE
 * TABLE column order, the bind positions and the SignNode constructor's argument order must
 * therefore stay aligned. Integers and booleans are stored as SQLite INTEGER and doubles as REAL,
 * and a null field becomes a NULL column that reads back as null. Because the key is the entity's
 * own code rather than the row id, inserts leave the key unchanged.
 */
package com.prilatec.tcb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SIGN_NODE".
 */
public class SignNodeDao extends AbstractDao<SignNode, String> {

    public static final String TABLENAME = "SIGN_NODE";

    /**
     * Properties of entity SignNode.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag makes NodeCode the primary key; parseSignNode fills it as
         * "dispCode|nodeCode".
         */
        public final static Property NodeCode = new Property(0, String.class, "NodeCode", true, "NODE_CODE");
        public final static Property NodeType = new Property(1, Integer.class, "NodeType", false, "NODE_TYPE");
        public final static Property Action = new Property(2, String.class, "Action", false, "ACTION");
        public final static Property RgnX = new Property(3, Double.class, "RgnX", false, "RGN_X");
        public final static Property RgnY = new Property(4, Double.class, "RgnY", false, "RGN_Y");
        public final static Property SignTime = new Property(5, String.class, "SignTime", false, "SIGN_TIME");
        public final static Property X = new Property(6, Double.class, "X", false, "X");
        public final static Property Y = new Property(7, Double.class, "Y", false, "Y");
        public final static Property BeginTime = new Property(8, Integer.class, "BeginTime", false, "BEGIN_TIME");
        public final static Property EndTime = new Property(9, Integer.class, "EndTime", false, "END_TIME");
        /**
         * SQLite has no boolean type, so HAS_ENTER holds 1 for true and 0 for false.
         */
        public final static Property HasEnter = new Property(10, Boolean.class, "HasEnter", false, "HAS_ENTER");
    };


    public SignNodeDao(DaoConfig config) {
        super(config);
    }
    
    public SignNodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NODE_CODE is PRIMARY KEY NOT NULL: a row with a null code is rejected, and a second row
        // with an existing code is rejected by a plain insert while insert-or-replace overwrites
        // the existing row.
        db.execSQL("CREATE TABLE " + constraint + "\"SIGN_NODE\" (" +
                "\"NODE_CODE\" TEXT PRIMARY KEY NOT NULL ," + // 0: NodeCode
                "\"NODE_TYPE\" INTEGER," + // 1: NodeType
                "\"ACTION\" TEXT," + // 2: Action
                "\"RGN_X\" REAL," + // 3: RgnX
                "\"RGN_Y\" REAL," + // 4: RgnY
                "\"SIGN_TIME\" TEXT," + // 5: SignTime
                "\"X\" REAL," + // 6: X
                "\"Y\" REAL," + // 7: Y
                "\"BEGIN_TIME\" INTEGER," + // 8: BeginTime
                "\"END_TIME\" INTEGER," + // 9: EndTime
                "\"HAS_ENTER\" INTEGER);"); // 10: HasEnter
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SIGN_NODE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SignNode entity) {
        // Clearing keeps a previous entity's values from staying bound where this entity has a
        // null field.
        stmt.clearBindings();
 
        String NodeCode = entity.getNodeCode();
        if (NodeCode != null) {
            // A null NodeCode leaves parameter 1 unbound and thus NULL, which the NOT NULL key
            // column refuses.
            stmt.bindString(1, NodeCode);
        }
 
        Integer NodeType = entity.getNodeType();
        if (NodeType != null) {
            // Integer values widen to long for bindLong; reading back with getInt restores them.
            stmt.bindLong(2, NodeType);
        }
 
        String Action = entity.getAction();
        if (Action != null) {
            stmt.bindString(3, Action);
        }
 
        Double RgnX = entity.getRgnX();
        if (RgnX != null) {
            stmt.bindDouble(4, RgnX);
        }
 
        Double RgnY = entity.getRgnY();
        if (RgnY != null) {
            stmt.bindDouble(5, RgnY);
        }
 
        String SignTime = entity.getSignTime();
        if (SignTime != null) {
            stmt.bindString(6, SignTime);
        }
 
        Double X = entity.getX();
        if (X != null) {
            stmt.bindDouble(7, X);
        }
 
        Double Y = entity.getY();
        if (Y != null) {
            stmt.bindDouble(8, Y);
        }
 
        Integer BeginTime = entity.getBeginTime();
        if (BeginTime != null) {
            stmt.bindLong(9, BeginTime);
        }
 
        Integer EndTime = entity.getEndTime();
        if (EndTime != null) {
            stmt.bindLong(10, EndTime);
        }
 
        Boolean HasEnter = entity.getHasEnter();
        if (HasEnter != null) {
            // true binds 1 and false binds 0; null binds nothing and stays NULL.
            stmt.bindLong(11, HasEnter ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block, or null if that column is
        // NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SignNode readEntity(Cursor cursor, int offset) {
        // Any non-zero HAS_ENTER value reads back as true.
        SignNode entity = new SignNode(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // NodeCode
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // NodeType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Action
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // RgnX
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // RgnY
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // SignTime
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // X
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // Y
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // BeginTime
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // EndTime
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // HasEnter
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SignNode entity, int offset) {
        // Overwrites every field of the given entity, so a reused object carries nothing over from
        // its previous row.
        entity.setNodeCode(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNodeType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setAction(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRgnX(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setRgnY(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setSignTime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setX(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setY(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setBeginTime(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setEndTime(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setHasEnter(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(SignNode entity, long rowId) {
        // rowId is ignored because the key is the NodeCode the entity already holds.
        return entity.getNodeCode();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(SignNode entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getNodeCode();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Updates are allowed, so existing rows are rewritten by matching NodeCode.
        return true;
    }
    
}
