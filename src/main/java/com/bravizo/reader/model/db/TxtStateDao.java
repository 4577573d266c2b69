/*
 * Maps TxtState objects to rows of t_txt_state for greenDAO. It issues the table's DDL, binds
 * entity fields to statement parameters in column order, and builds or refills entities from
 * cursor rows. The Properties indices, the column order in CREATE TABLE, the 1-based bind
 * positions and the 0-based cursor offsets all describe the same six columns, so adding or moving
 * a field means changing all four together. The id doubles as the SQLite row id, which the base
 * DAO writes back after an insert.
 */
package com.bravizo.reader.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_txt_state".
 */
public class TxtStateDao extends AbstractDao<TxtState, Long> {

    public static final String TABLENAME = "t_txt_state";

    /**
     * Properties of entity TxtState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column index and must match CREATE TABLE and the readEntity
         * offsets. The true flag marks Id as the primary key, and the last argument is the SQL
         * column name used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "_OO0OOOO000OOO0OO", true, "_id");
        public final static Property Md5 = new Property(1, String.class, "_OO0000O0OOOOOO0O", false, "md5");
        public final static Property IndexOk = new Property(2, boolean.class, "_OOO00O000OO0O000", false, "is_index_ok");
        public final static Property PageOk = new Property(3, boolean.class, "_O0O000000O0OO00O", false, "is_page_ok");
        public final static Property PageCount = new Property(4, int.class, "_OO000000O0O0OO00", false, "page_count");
        public final static Property FontSize = new Property(5, int.class, "_O00O00O00O0O0O00", false, "fontSize");
    }


    public TxtStateDao(DaoConfig config) {
        super(config);
    }
    
    public TxtStateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes _id the row id, and SQLite never reuses a deleted value. The four
        // flag and count columns are NOT NULL, matching the primitive fields that can never be
        // null.
        db.execSQL("CREATE TABLE " + constraint + "\"t_txt_state\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"md5\" TEXT," + // 1: md5
                "\"is_index_ok\" INTEGER NOT NULL ," + // 2: indexOk
                "\"is_page_ok\" INTEGER NOT NULL ," + // 3: pageOk
                "\"page_count\" INTEGER NOT NULL ," + // 4: pageCount
                "\"fontSize\" INTEGER NOT NULL );"); // 5: fontSize
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_txt_state\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TxtState entity) {
        // Statements are reused between entities. A null id or md5 skips its bind, so without
        // clearing, the previous entity's value would stay bound. Each bind position is the
        // property index plus one.
        stmt.clearBindings();
 
        Long id = entity.getIdValue();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String md5 = entity.getMd5Value();
        if (md5 != null) {
            stmt.bindString(2, md5);
        }
        // Booleans go in as 1L or 0L to fit the INTEGER columns.
        stmt.bindLong(3, entity.getIndexOk() ? 1L: 0L);
        stmt.bindLong(4, entity.getPageOk() ? 1L: 0L);
        stmt.bindLong(5, entity.getPageCountValue());
        stmt.bindLong(6, entity.getFontSizeValue());
    }

    /**
     * This overload repeats the same bindings for a raw SQLiteStatement; any change to one
     * overload must be mirrored in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TxtState entity) {
        stmt.clearBindings();
 
        Long id = entity.getIdValue();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String md5 = entity.getMd5Value();
        if (md5 != null) {
            stmt.bindString(2, md5);
        }
        stmt.bindLong(3, entity.getIndexOk() ? 1L: 0L);
        stmt.bindLong(4, entity.getPageOk() ? 1L: 0L);
        stmt.bindLong(5, entity.getPageCountValue());
        stmt.bindLong(6, entity.getFontSizeValue());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. It is 0 for a plain query
        // and larger when columns of other tables come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TxtState readEntity(Cursor cursor, int offset) {
        // Flags are read as getShort(...) != 0, so a stored 1 gives true and 0 gives false. Null
        // checks appear only for the two nullable columns.
        TxtState entity = new TxtState(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // md5
            cursor.getShort(offset + 2) != 0, // indexOk
            cursor.getShort(offset + 3) != 0, // pageOk
            cursor.getInt(offset + 4), // pageCount
            cursor.getInt(offset + 5) // fontSize
        );
        return entity;
    }
     
    /**
     * Refills an existing instance in place, using the same offsets as the constructor-based
     * readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, TxtState entity, int offset) {
        entity.setIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMd5Value(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIndexOkValue(cursor.getShort(offset + 2) != 0);
        entity.setPageOkValue(cursor.getShort(offset + 3) != 0);
        entity.setPageCountValue(cursor.getInt(offset + 4));
        entity.setFontSizeValue(cursor.getInt(offset + 5));
     }
    
    /**
     * The new row id becomes the entity's key. For example, the first insert into an empty table
     * returns rowId 1, so the entity's id becomes 1L.
     */
    @Override
    protected final Long updateKeyAfterInsert(TxtState entity, long rowId) {
        entity.setIdValue(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TxtState entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getIdValue();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TxtState entity) {
        // Unlike getKey, this method expects a non-null entity. A null id means the entity has not
        // been inserted yet.
        return entity.getIdValue() != null;
    }

    /**
     * Returning true lets the base DAO write the new row id back into the entity after an insert
     * and refill it from the database on refresh.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
