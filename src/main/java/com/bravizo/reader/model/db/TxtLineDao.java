/*
 * Maps TxtLine underlines to rows of t_txt_line for greenDAO's AbstractDao. Properties lists each
 * column once, in the ordinal order that createTable, bindValues and readEntity also follow, and
 * PropertyAliases adds capitalized names for md5 and the two positions. A caller-supplied id
 * becomes the row key; otherwise SQLite picks one.
 */
package com.bravizo.reader.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "t_txt_line".
*/
public class TxtLineDao extends AbstractDao<TxtLine, Long> {

    public static final String TABLENAME = "t_txt_line";

    /**
     * Properties of entity TxtLine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties implements PropertyAliases {
        /**
         * Ordinal n is statement slot n + 1 and cursor column offset + n, so endPosition (3) is
         * bound at slot 4 and read from offset + 3.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property md5 = new Property(1, String.class, "md5", false, "md5");
        public final static Property startPosition = new Property(2, int.class, "startPosition", false, "start_position");
        public final static Property endPosition = new Property(3, int.class, "endPosition", false, "end_position");
        public final static Property length = new Property(4, int.class, "length", false, "length");
        public final static Property username = new Property(5, String.class, "username", false, "username");
        public final static Property remark = new Property(6, String.class, "remark", false, "remark");
    }

    /**
     * Other names the callers use for some of the columns. greenDAO reads only the fields declared
     * in Properties itself, so each column is listed there once and the aliases live here.
     */
    public interface PropertyAliases {
        /**
         * Each alias is the same Property instance as its lowercase field, and Properties inherits
         * the aliases, so a condition built from either name is identical.
         */
        public final static Property Md5 = Properties.md5;
        public final static Property StartPosition = Properties.startPosition;
        public final static Property EndPosition = Properties.endPosition;
    }


    public TxtLineDao(DaoConfig config) {
        super(config);
    }
    
    public TxtLineDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Positions and length are NOT NULL ints; username and remark may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"t_txt_line\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"md5\" TEXT," + // 1: md5
                "\"start_position\" INTEGER NOT NULL," + // 2: startPosition
                "\"end_position\" INTEGER NOT NULL," + // 3: endPosition
                "\"length\" INTEGER NOT NULL," + // 4: length
                "\"username\" TEXT," + // 5: username
                "\"remark\" TEXT);"); // 6: remark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_txt_line\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TxtLine entity) {
        // Clearing stops a reused statement from keeping the previous line's id when this entity
        // has none.
        stmt.clearBindings();
        Long key = entity.getIdValue();
        // A line that already carries an id keeps it as _id; a null id leaves slot 1 NULL for
        // AUTOINCREMENT.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        DocumentRecord2Dao.bindString(stmt, 2, entity.getMd5Value());
        stmt.bindLong(3, entity.getStartPositionValue());
        stmt.bindLong(4, entity.getEndPositionValue());
        // length is written as stored; it is not derived from end minus start here.
        stmt.bindLong(5, entity.getLengthValue());
        DocumentRecord2Dao.bindString(stmt, 6, entity.getUsernameValue());
        // remark uses the plain getRemark accessor and fills the last column, slot 7.
        DocumentRecord2Dao.bindString(stmt, 7, entity.getRemark());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TxtLine entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 of the entity's range is the key; NULL comes back as a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TxtLine readEntity(Cursor cursor, int offset) {
        TxtLine entity = new TxtLine();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TxtLine entity, int offset) {
        entity.setIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMd5Value(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Int columns skip the isNull check because the schema declares them NOT NULL.
        entity.setStartPositionValue(cursor.getInt(offset + 2));
        entity.setEndPositionValue(cursor.getInt(offset + 3));
        entity.setLengthValue(cursor.getInt(offset + 4));
        entity.setUsernameValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemark(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(TxtLine entity, long rowId) {
        // Overwrites the id with the row id SQLite reports, which equals the bound value when the
        // caller supplied one.
        entity.setIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TxtLine entity) {
        if(entity != null) {
            return entity.getIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(TxtLine entity) {
        // Any non-null id counts, including one the caller set before the first insert.
        return entity.getIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
