/*
 * Maps EpubChapter to t_epub_chapter, a table whose only column is the _id key, in the same
 * greenDAO pattern as the other DAOs here. Inserting an entity with a null id lets SQLite assign
 * one, which updateKeyAfterInsert copies back. Every method reads or writes just that column:
 * cursor position offset and bind index 1.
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
 * DAO for table "t_epub_chapter".
*/
public class EpubChapterDao extends AbstractDao<EpubChapter, Long> {

    public static final String TABLENAME = "t_epub_chapter";

    /**
     * Properties of entity EpubChapter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
    }


    public EpubChapterDao(DaoConfig config) {
        super(config);
    }
    
    public EpubChapterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is the only column, so each row holds nothing but its key.
        db.execSQL("CREATE TABLE " + constraint + "\"t_epub_chapter\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT);"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_epub_chapter\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EpubChapter entity) {
        // Clearing first drops any id bound for a previous entity; with a null id nothing is
        // bound, and SQLite picks a new one.
        stmt.clearBindings();
        Long key = entity.getIdValue();
        if (key != null) {
            stmt.bindLong(1, key);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EpubChapter entity) {
        // Wraps the platform statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EpubChapter readEntity(Cursor cursor, int offset) {
        EpubChapter entity = new EpubChapter();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EpubChapter entity, int offset) {
        // The null check keeps a NULL _id as null instead of reading it as 0.
        entity.setIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(EpubChapter entity, long rowId) {
        // Writes the generated rowid back into the entity so later updates and deletes find the
        // row.
        entity.setIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EpubChapter entity) {
        if(entity != null) {
            return entity.getIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(EpubChapter entity) {
        // True once an id is set by hand, loaded, or written back after insert.
        return entity.getIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao write into entities of this class, such as setting the key after
        // insert.
        return true;
    }
    
}
