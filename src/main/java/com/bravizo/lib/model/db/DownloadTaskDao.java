/*
 * Maps DownloadTask objects to rows of the SQLite table t_box_file_upload through greenDAO's
 * AbstractDao, keyed by a Long row id. createTable and dropTable manage the table. The two
 * bindValues overloads write an entity's 24 values into statement parameters 1 to 24, and the
 * readEntity pair and readKey read them back from cursor columns offset to offset + 23 in the same
 * order. Every mapping here is by position, so the Properties ordinals, the CREATE TABLE column
 * list, the bind positions and the cursor offsets must all change together. After an insert,
 * updateKeyAfterInsert stores the new row id on the entity so that getKey and hasKey can find it.
 */
package com.bravizo.lib.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The Long key type matches the db_id column, whose value the entity exposes through getIdValue
 * and setIdValue.
 */
public class DownloadTaskDao extends AbstractDao<DownloadTask, Long> {

    /**
     * createTable and dropTable spell this table name out literally instead of using the constant,
     * so a rename must change all three places.
     */
    public static final String TABLENAME = "t_box_file_upload";

    /**
     * Each Property carries its ordinal, Java type, property name, primary-key flag and column
     * name. The ordinal equals the column's position in the CREATE TABLE statement and its cursor
     * offset. Implementing PropertyAliases makes the alias names reachable as Properties.title,
     * Properties.FileId and so on.
     */
    public static class Properties implements PropertyAliases {
        /**
         * DbId is the only property flagged as the primary key, matching the INTEGER PRIMARY KEY
         * column.
         */
        public final static Property DbId = new Property(0, Long.class, "_OOOOO0O00OOOO00O", true, "db_id");
        public final static Property Id = new Property(1, String.class, "_OO0OOOO000OOO0OO", false, "id");
        public final static Property Name = new Property(2, String.class, "_0OOOOO00O000OOO0", false, "name");
        public final static Property Type = new Property(3, String.class, "_0OOOOO00OO0OO0O0", false, "type");
        public final static Property Format = new Property(4, String.class, "_O00000O00O0OO00O", false, "format");
        public final static Property CreateTime = new Property(5, String.class, "_O0O0O0OO0O000OOO", false, "create_time");
        public final static Property Username = new Property(6, String.class, "_0O0OOOOOOO0000O0", false, "username");
        public final static Property NickName = new Property(7, String.class, "_OO0OOO00OOO00O0O", false, "nick_name");
        public final static Property Face = new Property(8, String.class, "_OO0O0O0OO0OO000O", false, "face");
        public final static Property MemberId = new Property(9, String.class, "_O0000O0OO0OO0OO0", false, "member_id");
        public final static Property ParentId = new Property(10, String.class, "_OO00OO0O00OOOO00", false, "parent_id");
        public final static Property PCode = new Property(11, String.class, "_O000O00O000OOO0O", false, "p_code");
        public final static Property PId = new Property(12, String.class, "_0OO0O0OOO00000O0", false, "p_id");
        /**
         * Properties typed with primitives (fro, size, page_number, last_modified, state,
         * upload_start_position) map to NOT NULL columns and are bound and read without a null
         * check. Boxed types may hold null.
         */
        public final static Property Fro = new Property(13, int.class, "_0O0O000O0O00OOOO", false, "fro");
        public final static Property Size = new Property(14, long.class, "_OO0OOO0OO00OOO00", false, "size");
        /**
         * This property is a boxed Long, so unlike last_modified its column may hold NULL.
         */
        public final static Property OpenTime = new Property(15, Long.class, "_0O0OO00O0O0O0OOO", false, "open_time");
        public final static Property ImagePath = new Property(16, String.class, "_O00O0000O0000OOO", false, "image_path");
        public final static Property FilePath = new Property(17, String.class, "_0O00OO0O0OO000OO", false, "file_path");
        public final static Property PageNumber = new Property(18, int.class, "_OO0000OOOOO0OOOO", false, "page_number");
        public final static Property Md5 = new Property(19, String.class, "_OO0000O0OOOOOO0O", false, "md5");
        public final static Property LastModified = new Property(20, long.class, "_OOO0OO0OO0O0O00O", false, "last_modified");
        public final static Property TargetFolderId = new Property(21, String.class, "_O00O000O00O000O0", false, "target_folder_id");
        public final static Property State = new Property(22, int.class, "_O0OOO0OOO000OO00", false, "state");
        public final static Property UploadStartPosition = new Property(23, long.class, "_0OOO0O00O000OOOO", false, "upload_start_position");
    }

    /**
     * Other names the callers use for some of the columns. greenDAO reads only the fields declared
     * in Properties itself, so each column is listed there once and the aliases live here.
     */
    public interface PropertyAliases {
        /**
         * Interface fields are implicitly public static final, so each alias is the same Property
         * instance as its target and builds identical query conditions. For example, title.eq(x)
         * and Name.eq(x) both compare the name column.
         */
        public final static Property paperCode = Properties.PCode;
        public final static Property title = Properties.Name;
        public final static Property createTime = Properties.CreateTime;
        public final static Property UserId = Properties.Username;
        public final static Property FileId = Properties.Id;
    }


    /**
     * Builds the DAO from the table configuration alone, with no session attached.
     */
    public DownloadTaskDao(DaoConfig config) {
        super(config);
    }

    /**
     * Passes the session to AbstractDao along with the configuration.
     */
    public DownloadTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so calling
        // this on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out row ids that are not reused after deletes. A NULL
        // bound to db_id on insert lets SQLite pick the next id.
        db.execSQL("CREATE TABLE " + constraint + "\"t_box_file_upload\" (" + //
                "\"db_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: dbId
                "\"id\" TEXT," + // 1: id
                "\"name\" TEXT," + // 2: name
                "\"type\" TEXT," + // 3: type
                "\"format\" TEXT," + // 4: format
                "\"create_time\" TEXT," + // 5: createTime
                "\"username\" TEXT," + // 6: username
                "\"nick_name\" TEXT," + // 7: nickName
                "\"face\" TEXT," + // 8: face
                "\"member_id\" TEXT," + // 9: memberId
                "\"parent_id\" TEXT," + // 10: parentId
                "\"p_code\" TEXT," + // 11: pCode
                "\"p_id\" TEXT," + // 12: pId
                "\"fro\" INTEGER NOT NULL ," + // 13: fro
                "\"size\" INTEGER NOT NULL ," + // 14: size
                "\"open_time\" INTEGER," + // 15: openTime
                "\"image_path\" TEXT," + // 16: imagePath
                "\"file_path\" TEXT," + // 17: filePath
                "\"page_number\" INTEGER NOT NULL ," + // 18: pageNumber
                "\"md5\" TEXT," + // 19: md5
                "\"last_modified\" INTEGER NOT NULL ," + // 20: lastModified
                "\"target_folder_id\" TEXT," + // 21: targetFolderId
                "\"state\" INTEGER NOT NULL ," + // 22: state
                "\"upload_start_position\" INTEGER NOT NULL );"); // 23: uploadStartPosition
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is true, IF EXISTS is added so that dropping a missing table is not an
        // error. The table's rows are lost either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_box_file_upload\"";
        db.execSQL(sql);
    }

    /**
     * Binds by position: parameter n receives the value for the table column with ordinal n - 1.
     * For example, position 14 goes to fro (ordinal 13), which is read back from offset + 13.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadTask entity) {
        // Clearing first sets every parameter to NULL. A null value that is skipped below is
        // therefore written as NULL, not as whatever an earlier use of the statement left bound.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, which lets SQLite assign the row id for the INTEGER
        // PRIMARY KEY column.
        Long id = entity.getIdValue();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getNameValue();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String title = entity.getTitleValue();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String author = entity.getAuthorValue();
        if (author != null) {
            stmt.bindString(4, author);
        }
 
        String category = entity.getCategoryValue();
        if (category != null) {
            stmt.bindString(5, category);
        }
 
        String publisher = entity.getPublisherValue();
        if (publisher != null) {
            stmt.bindString(6, publisher);
        }
 
        String summary = entity.getSummaryValue();
        if (summary != null) {
            stmt.bindString(7, summary);
        }
 
        String fileName = entity.getFileNameValue();
        if (fileName != null) {
            stmt.bindString(8, fileName);
        }
 
        String savePath = entity.getSavePathValue();
        if (savePath != null) {
            stmt.bindString(9, savePath);
        }
 
        String coverUrl = entity.getCoverUrlValue();
        if (coverUrl != null) {
            stmt.bindString(10, coverUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrlValue();
        if (thumbnailUrl != null) {
            stmt.bindString(11, thumbnailUrl);
        }
 
        String fileUrl = entity.getFileUrlValue();
        if (fileUrl != null) {
            stmt.bindString(12, fileUrl);
        }
 
        String remark = entity.getRemarkValue();
        if (remark != null) {
            stmt.bindString(13, remark);
        }
        // Primitive getters are bound unconditionally, matching the NOT NULL columns at positions
        // 14 and 15.
        stmt.bindLong(14, entity.getPagesValue());
        stmt.bindLong(15, entity.getFileSizeValue());
 
        // This nullable Long goes to open_time (ordinal 15), which has no NOT NULL constraint, so
        // skipping it stores NULL.
        Long lastModified = entity.getLastModifiedValue();
        if (lastModified != null) {
            stmt.bindLong(16, lastModified);
        }
 
        String localPath = entity.getLocalPathValue();
        if (localPath != null) {
            stmt.bindString(17, localPath);
        }
 
        String remoteUrl = entity.getRemoteUrlValue();
        if (remoteUrl != null) {
            stmt.bindString(18, remoteUrl);
        }
        // Position 19 is page_number, a NOT NULL column, so the primitive value is always bound.
        stmt.bindLong(19, entity.getProgressValue());
 
        String errorMessage = entity.getErrorMessageValue();
        if (errorMessage != null) {
            stmt.bindString(20, errorMessage);
        }
        stmt.bindLong(21, entity.getDownloadedBytesValue());
 
        String tag = entity.getTagValue();
        if (tag != null) {
            stmt.bindString(22, tag);
        }
        stmt.bindLong(23, entity.getRetryCountValue());
        // Position 24 is the last column, upload_start_position. The highest bound position must
        // equal the table's 24 columns.
        stmt.bindLong(24, entity.getStartTimeValue());
    }

    /**
     * Performs the same bindings as the DatabaseStatement overload, but on a raw Android
     * statement. The two bodies must stay in step, because a row written through either one is
     * read back with the same readEntity offsets.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadTask entity) {
        stmt.clearBindings();
 
        Long id = entity.getIdValue();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getNameValue();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String title = entity.getTitleValue();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String author = entity.getAuthorValue();
        if (author != null) {
            stmt.bindString(4, author);
        }
 
        String category = entity.getCategoryValue();
        if (category != null) {
            stmt.bindString(5, category);
        }
 
        String publisher = entity.getPublisherValue();
        if (publisher != null) {
            stmt.bindString(6, publisher);
        }
 
        String summary = entity.getSummaryValue();
        if (summary != null) {
            stmt.bindString(7, summary);
        }
 
        String fileName = entity.getFileNameValue();
        if (fileName != null) {
            stmt.bindString(8, fileName);
        }
 
        String savePath = entity.getSavePathValue();
        if (savePath != null) {
            stmt.bindString(9, savePath);
        }
 
        String coverUrl = entity.getCoverUrlValue();
        if (coverUrl != null) {
            stmt.bindString(10, coverUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrlValue();
        if (thumbnailUrl != null) {
            stmt.bindString(11, thumbnailUrl);
        }
 
        String fileUrl = entity.getFileUrlValue();
        if (fileUrl != null) {
            stmt.bindString(12, fileUrl);
        }
 
        String remark = entity.getRemarkValue();
        if (remark != null) {
            stmt.bindString(13, remark);
        }
        stmt.bindLong(14, entity.getPagesValue());
        stmt.bindLong(15, entity.getFileSizeValue());
 
        Long lastModified = entity.getLastModifiedValue();
        if (lastModified != null) {
            stmt.bindLong(16, lastModified);
        }
 
        String localPath = entity.getLocalPathValue();
        if (localPath != null) {
            stmt.bindString(17, localPath);
        }
 
        String remoteUrl = entity.getRemoteUrlValue();
        if (remoteUrl != null) {
            stmt.bindString(18, remoteUrl);
        }
        stmt.bindLong(19, entity.getProgressValue());
 
        String errorMessage = entity.getErrorMessageValue();
        if (errorMessage != null) {
            stmt.bindString(20, errorMessage);
        }
        stmt.bindLong(21, entity.getDownloadedBytesValue());
 
        String tag = entity.getTagValue();
        if (tag != null) {
            stmt.bindString(22, tag);
        }
        stmt.bindLong(23, entity.getRetryCountValue());
        stmt.bindLong(24, entity.getStartTimeValue());
    }

    /**
     * The key is column 0 (db_id). The offset lets a row start later in a cursor that places other
     * columns first.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL db_id instead of a number, so a missing key stays
        // distinguishable from any real row id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DownloadTask readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 24 consecutive columns, passing them to the constructor in
        // column order. Nullable columns are checked with isNull first so that NULL becomes a Java
        // null. The NOT NULL columns at offsets 13, 14, 18, 20, 22 and 23 are read directly as int
        // or long.
        DownloadTask entity = new DownloadTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // dbId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // format
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // createTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // username
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // nickName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // face
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // memberId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // parentId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // pCode
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // pId
            cursor.getInt(offset + 13), // fro
            cursor.getLong(offset + 14), // size
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // openTime
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // imagePath
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // filePath
            cursor.getInt(offset + 18), // pageNumber
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // md5
            cursor.getLong(offset + 20), // lastModified
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // targetFolderId
            cursor.getInt(offset + 22), // state
            cursor.getLong(offset + 23) // uploadStartPosition
        );
        // Hands back the freshly built instance. Nothing here links it to a session; that is left
        // to AbstractDao.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadTask entity, int offset) {
        // Overwrites every field of an existing instance from the same columns and offsets as the
        // constructor path. A refresh therefore replaces all values, including setting nullable
        // fields back to null when their column is NULL.
        entity.setIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNameValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitleValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAuthorValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCategoryValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPublisherValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSummaryValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFileNameValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSavePathValue(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCoverUrlValue(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setThumbnailUrlValue(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFileUrlValue(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRemarkValue(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // Offset 13 is a NOT NULL column, so it is read with getInt without an isNull guard, as
        // are offsets 14, 18, 20, 22 and 23.
        entity.setPagesValue(cursor.getInt(offset + 13));
        entity.setFileSizeValue(cursor.getLong(offset + 14));
        // Offset 15 is the nullable open_time column, so it keeps the isNull guard and can set
        // null.
        entity.setLastModifiedValue(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setLocalPathValue(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRemoteUrlValue(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setProgressValue(cursor.getInt(offset + 18));
        entity.setErrorMessageValue(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setDownloadedBytesValue(cursor.getLong(offset + 20));
        entity.setTagValue(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setRetryCountValue(cursor.getInt(offset + 22));
        // Offset 23 is the last column, mirroring bind position 24 in bindValues.
        entity.setStartTimeValue(cursor.getLong(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DownloadTask entity, long rowId) {
        // rowId is the id SQLite reported for the inserted row. Storing it on the entity makes
        // hasKey true afterwards, so a later update or delete targets this row. For example, the
        // first insert into a newly created table with a null id yields rowId 1, which becomes the
        // entity's id.
        entity.setIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DownloadTask entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DownloadTask entity) {
        // Unlike getKey, this dereferences entity directly, so callers must pass a non-null
        // entity. It reports false while the id is null, as before an insert that lets SQLite
        // assign one.
        return entity.getIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that stored rows of this entity may be changed through the DAO, which
        // fits the writable db_id key.
        return true;
    }
    
}
