/*
 * Persists TxtIndex chapter entries in t_txt_index through greenDAO's AbstractDao hooks. Field and
 * column names match here (md5, page, content and the four position ints), and createTable,
 * Properties, bindValues and readEntity all share one column order.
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
 * DAO for table "t_txt_index".
*/
public class TxtIndexDao extends AbstractDao<TxtIndex, Long> {

    public static final String TABLENAME = "t_txt_index";

    /**
     * Properties of entity TxtIndex.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n means statement slot n + 1 and cursor column offset + n, so
         * contentStartPosition (6) is bound at slot 7 and read from offset + 6.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property md5 = new Property(1, String.class, "md5", false, "md5");
        public final static Property page = new Property(2, int.class, "page", false, "page");
        public final static Property content = new Property(3, String.class, "content", false, "content");
        public final static Property startPosition = new Property(4, int.class, "startPosition", false, "start_position");
        public final static Property length = new Property(5, int.class, "length", false, "length");
        public final static Property contentStartPosition = new Property(6, int.class, "contentStartPosition", false, "content_start_position");
        public final static Property contentLength = new Property(7, int.class, "contentLength", false, "content_length");
    }


    public TxtIndexDao(DaoConfig config) {
        super(config);
    }
    
    public TxtIndexDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated call harmless; without it a second call throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The five int columns are NOT NULL because TxtIndex holds them as primitives that default
        // to 0; only _id, md5 and content may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"t_txt_index\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"md5\" TEXT," + // 1: md5
                "\"page\" INTEGER NOT NULL," + // 2: page
                "\"content\" TEXT," + // 3: content
                "\"start_position\" INTEGER NOT NULL," + // 4: startPosition
                "\"length\" INTEGER NOT NULL," + // 5: length
                "\"content_start_position\" INTEGER NOT NULL," + // 6: contentStartPosition
                "\"content_length\" INTEGER NOT NULL);"); // 7: contentLength
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_txt_index\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TxtIndex entity) {
        // Clears a reused statement so a TxtIndex without an id does not carry over the previous
        // entity's key.
        stmt.clearBindings();
        Long key = entity.getIdAlias();
        // With no id, slot 1 stays NULL and SQLite assigns a fresh AUTOINCREMENT key.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        DocumentRecord2Dao.bindString(stmt, 2, entity.getMd5Alias());
        // Each int is widened to long for bindLong; readEntity narrows it back with getInt.
        stmt.bindLong(3, entity.getPageAlias());
        DocumentRecord2Dao.bindString(stmt, 4, entity.getContentAlias());
        stmt.bindLong(5, entity.getStartPositionAlias());
        stmt.bindLong(6, entity.getLengthAlias());
        stmt.bindLong(7, entity.getContentStartPositionAlias());
        stmt.bindLong(8, entity.getContentLengthAlias());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TxtIndex entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 of the entity's range holds the key; a NULL gives back a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TxtIndex readEntity(Cursor cursor, int offset) {
        TxtIndex entity = new TxtIndex();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TxtIndex entity, int offset) {
        entity.setIdAlias(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMd5Alias(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Int columns are read without an isNull check since the schema forbids NULL in them.
        entity.setPageAlias(cursor.getInt(offset + 2));
        entity.setContentAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartPositionAlias(cursor.getInt(offset + 4));
        entity.setLengthAlias(cursor.getInt(offset + 5));
        entity.setContentStartPositionAlias(cursor.getInt(offset + 6));
        entity.setContentLengthAlias(cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(TxtIndex entity, long rowId) {
        // Storing rowId in the entity lets later update and delete calls on that same object
        // address its row.
        entity.setIdAlias(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TxtIndex entity) {
        if(entity != null) {
            return entity.getIdAlias();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(TxtIndex entity) {
        // True once the entity has an id, whether the caller set it or updateKeyAfterInsert wrote
        // it.
        return entity.getIdAlias() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
