/*
 * Maps Postil objects to rows of t_postil through the hooks greenDAO's AbstractDao calls to
 * insert, load, update and key entities. Entity fields and columns do not share names: author goes
 * to db_id, title to p_code, chapter to page, note to style, content to color, quote to rects and
 * md5 to alpha. Column position is the shared contract, because createTable, Properties,
 * bindValues and readEntity all use the same order, so a new column must be added at the same
 * place in all four.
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
 * DAO for table "t_postil".
*/
public class PostilDao extends AbstractDao<Postil, Long> {

    public static final String TABLENAME = "t_postil";

    /**
     * Properties of entity Postil.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal: bindValues uses ordinal + 1 as the statement
         * slot and readEntity reads cursor column offset + ordinal, so state (ordinal 5) is bound
         * to slot 6 and read from offset + 5.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property dbId = new Property(1, String.class, "dbId", false, "db_id");
        public final static Property pCode = new Property(2, String.class, "pCode", false, "p_code");
        public final static Property page = new Property(3, String.class, "page", false, "page");
        public final static Property uuid = new Property(4, String.class, "uuid", false, "uuid");
        public final static Property state = new Property(5, int.class, "state", false, "state");
        public final static Property style = new Property(6, String.class, "style", false, "style");
        public final static Property color = new Property(7, String.class, "color", false, "color");
        public final static Property rects = new Property(8, String.class, "rects", false, "rects");
        public final static Property alpha = new Property(9, String.class, "alpha", false, "alpha");
        public final static Property createTime = new Property(10, String.class, "createTime", false, "create_time");
        public final static Property updateTime = new Property(11, String.class, "updateTime", false, "update_time");
    }


    public PostilDao(DaoConfig config) {
        super(config);
    }
    
    public PostilDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true SQLite skips the statement when t_postil already exists, so it can
        // run on every open; with false a second call throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // state is NOT NULL to match the primitive int in Postil, and AUTOINCREMENT means a row
        // inserted with a null key gets a new id that is never reused from a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"t_postil\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"db_id\" TEXT," + // 1: dbId
                "\"p_code\" TEXT," + // 2: pCode
                "\"page\" TEXT," + // 3: page
                "\"uuid\" TEXT," + // 4: uuid
                "\"state\" INTEGER NOT NULL," + // 5: state
                "\"style\" TEXT," + // 6: style
                "\"color\" TEXT," + // 7: color
                "\"rects\" TEXT," + // 8: rects
                "\"alpha\" TEXT," + // 9: alpha
                "\"create_time\" TEXT," + // 10: createTime
                "\"update_time\" TEXT);"); // 11: updateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_postil\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Postil entity) {
        // A reused statement would otherwise keep the previous entity's values, so a Postil with a
        // null id would be written under the earlier entity's key.
        stmt.clearBindings();
        Long key = entity.getIdValue();
        // A null id leaves slot 1 NULL, so SQLite assigns the next AUTOINCREMENT value.
        if (key != null) {
            stmt.bindLong(1, key);
        }
        // Slots 2 to 12 follow the column order; text values go through
        // DocumentRecord2Dao.bindString and state is bound as a number.
        DocumentRecord2Dao.bindString(stmt, 2, entity.getAuthorValue());
        DocumentRecord2Dao.bindString(stmt, 3, entity.getTitleValue());
        DocumentRecord2Dao.bindString(stmt, 4, entity.getChapterValue());
        DocumentRecord2Dao.bindString(stmt, 5, entity.getUuidValue());
        stmt.bindLong(6, entity.getStateValue());
        DocumentRecord2Dao.bindString(stmt, 7, entity.getNoteValue());
        DocumentRecord2Dao.bindString(stmt, 8, entity.getContentValue());
        DocumentRecord2Dao.bindString(stmt, 9, entity.getQuoteValue());
        DocumentRecord2Dao.bindString(stmt, 10, entity.getMd5Value());
        DocumentRecord2Dao.bindString(stmt, 11, entity.getCreateTimeValue());
        DocumentRecord2Dao.bindString(stmt, 12, entity.getUpdateTimeValue());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Postil entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at column 0 of this entity's slice of the cursor; offset lets the same code
        // read an entity that starts further along a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Postil readEntity(Cursor cursor, int offset) {
        Postil entity = new Postil();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Postil entity, int offset) {
        entity.setIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAuthorValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitleValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUuidValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // No isNull check here, since the column is NOT NULL.
        entity.setStateValue(cursor.getInt(offset + 5));
        entity.setNoteValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // The rects column fills quote; the in-memory rects list stays unset.
        entity.setQuoteValue(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMd5Value(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreateTimeValue(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUpdateTimeValue(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Postil entity, long rowId) {
        // Writing rowId back lets later update, delete or refresh calls on the same object find
        // its row.
        entity.setIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Postil entity) {
        if(entity != null) {
            return entity.getIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Postil entity) {
        return entity.getIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
