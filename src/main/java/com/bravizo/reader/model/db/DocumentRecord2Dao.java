/*
 * Maps DocumentRecord2 to the t_annotation_page table through greenDAO's AbstractDao. Each field
 * has a fixed ordinal that must agree in three places: the Properties list, the column order in
 * createTable, and the bind and cursor positions. The bind index is the ordinal plus 1, and the
 * cursor position is offset plus the ordinal. The key is the SQLite rowid alias _id: when it is
 * null it is left unbound on insert so SQLite assigns one, and updateKeyAfterInsert copies it into
 * the entity. bindString is public and static so other DAOs share its null handling.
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
 * DAO for table "t_annotation_page".
*/
public class DocumentRecord2Dao extends AbstractDao<DocumentRecord2, Long> {

    public static final String TABLENAME = "t_annotation_page";

    /**
     * Properties of entity DocumentRecord2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * pCode and page describe the columns that hold the entity's author and summary fields, so
         * queries built on these Properties hit p_code and page.
         */
        public final static Property rowId = new Property(0, Long.class, "rowId", true, "_id");
        public final static Property title = new Property(1, String.class, "title", false, "title");
        public final static Property pCode = new Property(2, String.class, "pCode", false, "p_code");
        public final static Property page = new Property(3, String.class, "page", false, "page");
        public final static Property path = new Property(4, String.class, "path", false, "path");
        public final static Property language = new Property(5, String.class, "language", false, "language");
    }


    public DocumentRecord2Dao(DaoConfig config) {
        super(config);
    }
    
    public DocumentRecord2Dao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from handing out a deleted row's id again.
        db.execSQL("CREATE TABLE " + constraint + "\"t_annotation_page\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: rowId
                "\"title\" TEXT," + // 1: title
                "\"p_code\" TEXT," + // 2: pCode
                "\"page\" TEXT," + // 3: page
                "\"path\" TEXT," + // 4: path
                "\"language\" TEXT);"); // 5: language
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_annotation_page\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DocumentRecord2 entity) {
        // Clearing first matters because null values are skipped, not bound. Without it, a reused
        // statement would keep the previous entity's value in that slot.
        stmt.clearBindings();
        Long key = entity.getRowIdValue();
        // A null key leaves _id unbound, so the insert gets a fresh id.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        // Slots 2 to 6 follow the column order; for example, author has ordinal 2 and binds at
        // index 3.
        bindString(stmt, 2, entity.getTitleValue());
        bindString(stmt, 3, entity.getAuthorValue());
        bindString(stmt, 4, entity.getSummaryValue());
        bindString(stmt, 5, entity.getPathValue());
        bindString(stmt, 6, entity.getLanguageValue());
    }

    /** A null value is left unbound, so the column gets NULL. */
    public static void bindString(DatabaseStatement stmt, int index, String value) {
        // Relies on the caller having cleared the bindings first, as bindValues does.
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DocumentRecord2 entity) {
        // The platform statement is wrapped so both overloads share the one binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is the first column of this entity's block in the cursor; offset lets the block
        // start later, as in joined queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DocumentRecord2 readEntity(Cursor cursor, int offset) {
        // Builds an empty entity and fills it with the overload below.
        DocumentRecord2 entity = new DocumentRecord2();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DocumentRecord2 entity, int offset) {
        // The null check keeps a NULL _id as null instead of reading it as 0.
        entity.setRowIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitleValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthorValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSummaryValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPathValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLanguageValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DocumentRecord2 entity, long rowId) {
        // Called after insert with SQLite's new rowid. Setting it here lets later updates and
        // deletes find the row.
        entity.setRowIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DocumentRecord2 entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getRowIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DocumentRecord2 entity) {
        // True once the entity has an id, whether set by hand, loaded, or written back after
        // insert.
        return entity.getRowIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao write into entities of this class, such as setting the key after
        // insert.
        return true;
    }
    
}
