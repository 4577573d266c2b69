/*
 * Stores laid-out TXT pages in t_txt_page by reusing the DocRecord entity rather than a class of
 * its own, so field names and column names disagree throughout. bindValues and readEntity carry
 * the mapping, while Properties and queries use the column-side names (md5, pageNum,
 * startPosition, endPosition, length), so code holding a DocRecord must translate between the two.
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
 * DAO for table "t_txt_page": one laid-out page of a TXT book, as a DocRecord (md5 in path, page
 * number in pageStart, start and end position in pageEnd and width, length in height).
*/
public class TxtPageDao extends AbstractDao<DocRecord, Long> {

    public static final String TABLENAME = "t_txt_page";

    /**
     * Properties of entity DocRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is slot n + 1 and cursor column offset + n, so endPosition (4) goes to slot 5
         * from getWidthValue and comes back through setWidthValue.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property md5 = new Property(1, String.class, "md5", false, "md5");
        public final static Property pageNum = new Property(2, int.class, "pageNum", false, "page_num");
        public final static Property startPosition = new Property(3, int.class, "startPosition", false, "start_position");
        public final static Property endPosition = new Property(4, int.class, "endPosition", false, "end_position");
        public final static Property length = new Property(5, int.class, "length", false, "length");
    }


    public TxtPageDao(DaoConfig config) {
        super(config);
    }
    
    public TxtPageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but _id and md5 is NOT NULL, and readEntity reads them without isNull
        // checks.
        db.execSQL("CREATE TABLE " + constraint + "\"t_txt_page\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"md5\" TEXT," + // 1: md5
                "\"page_num\" INTEGER NOT NULL," + // 2: pageNum
                "\"start_position\" INTEGER NOT NULL," + // 3: startPosition
                "\"end_position\" INTEGER NOT NULL," + // 4: endPosition
                "\"length\" INTEGER NOT NULL);"); // 5: length
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_txt_page\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DocRecord entity) {
        // Clears the previous page's values from a reused statement, which matters most for slot 1
        // when this record has no id.
        stmt.clearBindings();
        Long key = entity.getRecordIdValue();
        // A null getRecordIdValue leaves _id NULL so SQLite assigns the key.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        DocumentRecord2Dao.bindString(stmt, 2, entity.getPathValue());
        // The order of these lines, not the getter names, decides the column: pageStart feeds
        // page_num, and swapping two lines would store values in the wrong columns without any
        // error.
        stmt.bindLong(3, entity.getPageStartValue());
        stmt.bindLong(4, entity.getPageEndValue());
        stmt.bindLong(5, entity.getWidthValue());
        stmt.bindLong(6, entity.getHeightValue());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DocRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 of the entity's range holds the key; a NULL gives back a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DocRecord readEntity(Cursor cursor, int offset) {
        DocRecord entity = new DocRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DocRecord entity, int offset) {
        entity.setRecordIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPathValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Reads mirror bindValues column for column; a DocRecord built here has only these six
        // fields set, and the rest keep what new DocRecord() gives them.
        entity.setPageStartValue(cursor.getInt(offset + 2));
        entity.setPageEndValue(cursor.getInt(offset + 3));
        entity.setWidthValue(cursor.getInt(offset + 4));
        entity.setHeightValue(cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DocRecord entity, long rowId) {
        // The new row id goes into the record id so the same DocRecord can be updated or deleted
        // later.
        entity.setRecordIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DocRecord entity) {
        if(entity != null) {
            return entity.getRecordIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DocRecord entity) {
        return entity.getRecordIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
