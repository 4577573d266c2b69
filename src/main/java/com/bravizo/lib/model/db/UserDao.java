/*
 * Stores the signed-in user's record in t_user through greenDAO, using DocumentRecord2 as the
 * entity. Each column keeps a user name such as token or vip_time, while the entity is read and
 * written through document-named accessors such as readPublisher and writeRevision. The mapping is
 * purely by position: the same index n is used in Properties, in createTable, at bind index n + 1
 * and at cursor offset + n. A column that is added or moved must therefore change in all four
 * places. Inserts leave the key to AUTOINCREMENT and copy the new row id into the entity's docId.
 */
package com.bravizo.lib.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import static com.bravizo.reader.model.db.DocumentRecord2Dao.bindString;

/** 
 * DAO for table "t_user", whose entity is the user record DocumentRecord2.
*/
public class UserDao extends AbstractDao<DocumentRecord2, Long> {

    public static final String TABLENAME = "t_user";

    /**
     * Properties of entity DocumentRecord2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property names the entity field first (e.g. title) and the column last (e.g.
         * username); the constant's name follows the column.
         */
        public final static Property id = new Property(0, Long.class, "docId", true, "_id");
        public final static Property username = new Property(1, String.class, "title", false, "username");
        public final static Property token = new Property(2, String.class, "publisher", false, "token");
        /**
         * Stored as INTEGER milliseconds through Date.getTime and rebuilt with new Date(long).
         */
        public final static Property loginDate = new Property(3, java.util.Date.class, "publishDate", false, "login_date");
        public final static Property nickname = new Property(4, String.class, "coverUrl", false, "nickname");
        public final static Property headImgUrl = new Property(5, String.class, "source", false, "head_img_url");
        public final static Property userId = new Property(6, String.class, "userId", false, "user_id");
        public final static Property memberId = new Property(7, String.class, "remark", false, "member_id");
        public final static Property vipTime = new Property(8, long.class, "revision", false, "vip_time");
        public final static Property vipDays = new Property(9, String.class, "vipDays", false, "vip_days");
        /**
         * Both space columns are REAL NOT NULL, bound with bindDouble and read with getDouble.
         */
        public final static Property usedSpace = new Property(10, double.class, "rating", false, "used_space");
        public final static Property totalSpace = new Property(11, double.class, "price", false, "total_space");
        /**
         * The three permission flags are INTEGER NOT NULL columns holding 1 for true and 0 for
         * false.
         */
        public final static Property allowPrint = new Property(12, boolean.class, "downloadable", false, "allow_print");
        public final static Property allowCopy = new Property(13, boolean.class, "pinned", false, "allow_copy");
        public final static Property allowSaveXdf = new Property(14, boolean.class, "deleted", false, "allow_save_xdf");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_user\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: docId
                "\"username\" TEXT," + // 1: title
                "\"token\" TEXT," + // 2: publisher
                "\"login_date\" INTEGER," + // 3: publishDate
                "\"nickname\" TEXT," + // 4: coverUrl
                "\"head_img_url\" TEXT," + // 5: source
                "\"user_id\" TEXT," + // 6: userId
                "\"member_id\" TEXT," + // 7: remark
                "\"vip_time\" INTEGER NOT NULL," + // 8: revision
                "\"vip_days\" TEXT," + // 9: vipDays
                "\"used_space\" REAL NOT NULL," + // 10: rating
                "\"total_space\" REAL NOT NULL," + // 11: price
                "\"allow_print\" INTEGER NOT NULL," + // 12: downloadable
                "\"allow_copy\" INTEGER NOT NULL," + // 13: pinned
                "\"allow_save_xdf\" INTEGER NOT NULL);"); // 14: deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_user\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DocumentRecord2 entity) {
        // Clearing first keeps a value from the last use of a reused statement. A null docId
        // leaves index 1 NULL, so AUTOINCREMENT assigns the key.
        stmt.clearBindings();
        Long docId = entity.readDocId();
        if (docId != null) {
            stmt.bindLong(1, docId);
        }
        bindString(stmt, 2, entity.readTitle());
        bindString(stmt, 3, entity.readPublisher());
        java.util.Date publishDate = entity.readPublishDate();
        // A null date leaves column 4 NULL; a date 1000 ms after the epoch is stored as 1000.
        if (publishDate != null) {
            stmt.bindLong(4, publishDate.getTime());
        }
        bindString(stmt, 5, entity.readCoverUrl());
        bindString(stmt, 6, entity.readSource());
        bindString(stmt, 7, entity.readUserId());
        bindString(stmt, 8, entity.readRemark());
        stmt.bindLong(9, entity.readRevision());
        bindString(stmt, 10, entity.readVipDays());
        stmt.bindDouble(11, entity.readRating());
        stmt.bindDouble(12, entity.readPrice());
        // Each boolean becomes 1L or 0L.
        stmt.bindLong(13, entity.readDownloadable() ? 1L: 0L);
        stmt.bindLong(14, entity.readPinned() ? 1L: 0L);
        stmt.bindLong(15, entity.readDeleted() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DocumentRecord2 entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DocumentRecord2 readEntity(Cursor cursor, int offset) {
        DocumentRecord2 entity = new DocumentRecord2();
        // Filling the entity through the three-argument overload keeps the column mapping in one
        // place.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DocumentRecord2 entity, int offset) {
        entity.writeDocId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.writeTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.writePublisher(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // A NULL column gives a null date; otherwise the Date is built from the stored
        // milliseconds.
        entity.writePublishDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.writeCoverUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.writeSource(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.writeUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.writeRemark(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // NOT NULL columns are read without an isNull check.
        entity.writeRevision(cursor.getLong(offset + 8));
        entity.writeVipDays(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.writeRating(cursor.getDouble(offset + 10));
        entity.writePrice(cursor.getDouble(offset + 11));
        // Any nonzero value reads back as true, so a stored 1 gives true and a stored 0 gives
        // false.
        entity.writeDownloadable(cursor.getShort(offset + 12) != 0);
        entity.writePinned(cursor.getShort(offset + 13) != 0);
        entity.writeDeleted(cursor.getShort(offset + 14) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DocumentRecord2 entity, long rowId) {
        // Writes the new row id into docId, so hasKey turns true and later updates target this
        // row.
        entity.writeDocId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DocumentRecord2 entity) {
        if(entity != null) {
            // A null entity gives a null key here.
            return entity.readDocId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DocumentRecord2 entity) {
        return entity.readDocId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
