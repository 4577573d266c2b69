/*
 * Maps Bookmark objects to the t_bookmark SQLite table through greenDAO's AbstractDao, with a Long
 * primary key kept in the bookmarkId field. Properties gives each column its ordinal, Java type
 * and column name. createTable builds the columns in the same order, the bindValues methods write
 * entity fields to statement slots one to nine, and the readEntity methods read cursor columns
 * offset plus zero to eight back. All of these use the Bookmark accessors ending in 2, and
 * ordinals, columns and slots must stay aligned when a column is added or moved. After an insert,
 * the generated row id is written back into the entity.
 */
package com.bravizo.reader.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "t_bookmark".
*/
public class BookmarkDao extends AbstractDao<Bookmark, Long> {

    /**
     * Table name used by greenDAO; createTable and dropTable repeat it as a literal, so a rename
     * must change all three.
     */
    public static final String TABLENAME = "t_bookmark";

    /**
     * Properties of entity Bookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties implements PropertyAliases {
        /**
         * Ordinals 0 to 8 are the cursor offsets readEntity uses and are one less than the bind
         * slots; only bookmarkId is flagged as the primary key, mapped to the _id column.
         */
        public final static Property bookmarkId = new Property(0, Long.class, "_OO0OOOO000OOO0OO", true, "_id");
        public final static Property pCode = new Property(1, String.class, "_O000O00O000OOO0O", false, "p_code");
        public final static Property md5 = new Property(2, String.class, "_OO0000O0OOOOOO0O", false, "md5");
        public final static Property localPath = new Property(3, String.class, "_0O0OO0OO0OOO0000", false, "local_path");
        public final static Property username = new Property(4, String.class, "_0O0OOOOOOO0000O0", false, "username");
        /**
         * Declared as java.util.Date but kept in an INTEGER column as epoch milliseconds by
         * bindValues and readEntity.
         */
        public final static Property date = new Property(5, java.util.Date.class, "_O000O0OO0O000000", false, "date");
        public final static Property page = new Property(6, int.class, "_O0OO000OOOO0OO00", false, "page");
        public final static Property position = new Property(7, int.class, "_0OOOO0OO00O000OO", false, "position");
        public final static Property content = new Property(8, String.class, "_O00O00OOO0OOOOOO", false, "content");
    }

    /**
     * Other names the callers use for some of the columns. greenDAO reads only the fields declared
     * in Properties itself, so each column is listed there once and the aliases live here.
     */
    public interface PropertyAliases {
        /**
         * Because Properties implements this interface, Properties.Page resolves to the same
         * Property object as Properties.page.
         */
        public final static Property Page = Properties.page;
    }


    public BookmarkDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The two-argument form also hands greenDAO the DaoSession.
     */
    public BookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so a repeat
        // call on an existing table doesn't fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT lets SQLite pick a new _id when none is bound; page and position are NOT
        // NULL, matching their int fields, while the other columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"t_bookmark\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: bookmarkId
                "\"p_code\" TEXT," + // 1: p_code
                "\"md5\" TEXT," + // 2: md5
                "\"local_path\" TEXT," + // 3: localPath
                "\"username\" TEXT," + // 4: username
                "\"date\" INTEGER," + // 5: date
                "\"page\" INTEGER NOT NULL ," + // 6: page
                "\"position\" INTEGER NOT NULL ," + // 7: position
                "\"content\" TEXT);"); // 8: content
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_bookmark\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Bookmark entity) {
        // Clearing first matters because the statement is reused. A null field is simply not
        // bound, and only the cleared binding makes it NULL instead of the previous entity's
        // value.
        stmt.clearBindings();
 
        // A null id leaves slot 1 NULL so SQLite assigns one on insert; a set id is bound as
        // given.
        Long bookmarkId = entity.getBookmarkId2();
        if (bookmarkId != null) {
            stmt.bindLong(1, bookmarkId);
        }
 
        String pCode = entity.getPCode2();
        if (pCode != null) {
            stmt.bindString(2, pCode);
        }
 
        String md5 = entity.getMd52();
        if (md5 != null) {
            stmt.bindString(3, md5);
        }
 
        String localPath = entity.getLocalPath2();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
 
        String username = entity.getUsername2();
        if (username != null) {
            stmt.bindString(5, username);
        }
 
        java.util.Date date = entity.getDate2();
        if (date != null) {
            // Stored as milliseconds since the epoch; for example, a Date 1500 ms after the epoch
            // binds 1500. getDate2 is used here, so a null date is stored as NULL rather than the
            // current time.
            stmt.bindLong(6, date.getTime());
        }
        // Always bound, since ints can't be null and these columns are NOT NULL.
        stmt.bindLong(7, entity.getPage2());
        stmt.bindLong(8, entity.getPosition2());
 
        String content = entity.getContent2();
        if (content != null) {
            stmt.bindString(9, content);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Bookmark entity) {
        // Same binding as the DatabaseStatement overload, but for the platform SQLiteStatement; a
        // change to one must be made to the other.
        stmt.clearBindings();
 
        Long bookmarkId = entity.getBookmarkId2();
        if (bookmarkId != null) {
            stmt.bindLong(1, bookmarkId);
        }
 
        String pCode = entity.getPCode2();
        if (pCode != null) {
            stmt.bindString(2, pCode);
        }
 
        String md5 = entity.getMd52();
        if (md5 != null) {
            stmt.bindString(3, md5);
        }
 
        String localPath = entity.getLocalPath2();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
 
        String username = entity.getUsername2();
        if (username != null) {
            stmt.bindString(5, username);
        }
 
        java.util.Date date = entity.getDate2();
        if (date != null) {
            stmt.bindLong(6, date.getTime());
        }
        stmt.bindLong(7, entity.getPage2());
        stmt.bindLong(8, entity.getPosition2());
 
        String content = entity.getContent2();
        if (content != null) {
            stmt.bindString(9, content);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row, so the id is read from
        // column offset; a NULL id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Bookmark readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order. Each nullable column is checked with
        // isNull, so NULL becomes null rather than a default value; page and position skip the
        // check because their columns are NOT NULL.
        Bookmark entity = new Bookmark(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // bookmarkId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pCode
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // md5
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // date
            cursor.getInt(offset + 6), // page
            cursor.getInt(offset + 7), // position
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // content
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Bookmark entity, int offset) {
        // Overwrites every field of an existing instance instead of allocating a new one, with the
        // same columns and null handling as the other readEntity.
        entity.setBookmarkId2(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPCode2(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMd52(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalPath2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsername2(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDate2(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setPage2(cursor.getInt(offset + 6));
        entity.setPosition2(cursor.getInt(offset + 7));
        entity.setContent2(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Bookmark entity, long rowId) {
        // Stores the row id SQLite returned, so later updates and deletes of this instance address
        // the inserted row.
        entity.setBookmarkId2(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Bookmark entity) {
        // A null entity yields a null key here, while hasKey below dereferences the entity and
        // needs it non-null.
        if(entity != null) {
            return entity.getBookmarkId2();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Bookmark entity) {
        // A null id means the entity has no row key yet.
        return entity.getBookmarkId2() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO run update operations on Bookmark rows by key.
        return true;
    }
    
}
