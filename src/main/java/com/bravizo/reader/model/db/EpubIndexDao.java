/*
 * Maps ReadRecord to the t_epub_index table with greenDAO, reusing DocumentRecord2Dao.bindString
 * for the two text columns. The four int columns are NOT NULL and always bound, while label and
 * path may be NULL. The ordinals put end_position (5) before start_position (6). Properties,
 * createTable, bindValues and readEntity all follow that order, so a new column must keep all four
 * in step.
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
 * DAO for table "t_epub_index": the read spans of EPUB books, as ReadRecords.
*/
public class EpubIndexDao extends AbstractDao<ReadRecord, Long> {

    public static final String TABLENAME = "t_epub_index";

    /**
     * Properties of entity ReadRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * recordId is the nullable key; the page and position properties are primitive ints, so an
         * entity never holds null there.
         */
        public final static Property recordId = new Property(0, Long.class, "recordId", true, "_id");
        public final static Property label = new Property(1, String.class, "label", false, "label");
        public final static Property path = new Property(2, String.class, "path", false, "path");
        public final static Property startPage = new Property(3, int.class, "startPage", false, "start_page");
        public final static Property endPage = new Property(4, int.class, "endPage", false, "end_page");
        public final static Property endPosition = new Property(5, int.class, "endPosition", false, "end_position");
        public final static Property startPosition = new Property(6, int.class, "startPosition", false, "start_position");
    }


    public EpubIndexDao(DaoConfig config) {
        super(config);
    }
    
    public EpubIndexDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on the int columns matches the primitive fields, and readEntity relies on it by
        // reading them without null checks.
        db.execSQL("CREATE TABLE " + constraint + "\"t_epub_index\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: recordId
                "\"label\" TEXT," + // 1: label
                "\"path\" TEXT," + // 2: path
                "\"start_page\" INTEGER NOT NULL," + // 3: startPage
                "\"end_page\" INTEGER NOT NULL," + // 4: endPage
                "\"end_position\" INTEGER NOT NULL," + // 5: endPosition
                "\"start_position\" INTEGER NOT NULL);"); // 6: startPosition
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_epub_index\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReadRecord entity) {
        // Clearing first stops a null label or path from keeping the previous entity's value,
        // because bindString skips nulls.
        stmt.clearBindings();
        Long key = entity.getRecordId();
        // A null key leaves _id unbound, so the insert gets a fresh id.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        // A null value leaves the slot unbound, so the column is stored as NULL.
        DocumentRecord2Dao.bindString(stmt, 2, entity.getLabel());
        DocumentRecord2Dao.bindString(stmt, 3, entity.getPath());
        // Primitives are always bound. For example, endPosition has ordinal 5, so it binds at
        // index 6 and is read at offset + 5.
        stmt.bindLong(4, entity.getStartPage());
        stmt.bindLong(5, entity.getEndPage());
        stmt.bindLong(6, entity.getEndPosition());
        stmt.bindLong(7, entity.getStartPosition());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ReadRecord entity) {
        // Wraps the platform statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; _id comes first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ReadRecord readEntity(Cursor cursor, int offset) {
        // Builds an empty record and fills it with the overload below.
        ReadRecord entity = new ReadRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReadRecord entity, int offset) {
        // Key, label and path are null-checked; the int columns are read directly because the
        // schema forbids NULL there.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLabel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartPage(cursor.getInt(offset + 3));
        entity.setEndPage(cursor.getInt(offset + 4));
        entity.setEndPosition(cursor.getInt(offset + 5));
        entity.setStartPosition(cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ReadRecord entity, long rowId) {
        // Writes SQLite's new rowid back so later updates and deletes find the row.
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ReadRecord entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ReadRecord entity) {
        // True once recordId is set by hand, loaded, or written back after insert.
        return entity.getRecordId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao write into records of this class, such as setting the key after insert.
        return true;
    }
    
}
