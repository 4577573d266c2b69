/*
 * Maps DocumentRecord to the t_document_record table for greenDAO. Properties ties each column
 * index to a property name and a column name, and createTable and dropTable manage the schema.
 * bindValues writes an entity into an insert or update statement, and readEntity fills an entity
 * back from a cursor row. All of these must keep the same column order, and updateKeyAfterInsert
 * copies the autoincrement _id back into the entity.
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
 * DAO for table "t_document_record", the local and recently opened documents. The entity is
 * read and written through its ...Value accessors; the column names are what the callers query.
 */
public class DocumentRecordDao extends AbstractDao<DocumentRecord, Long> {

    public static final String TABLENAME = "t_document_record";

    /**
     * Properties of entity DocumentRecord. The first number is the column index used by
     * bindValues and readEntity.
     */
    public static class Properties implements PropertyAliases {
        /**
         * Property names and column names often differ: property fileTitle is stored in column
         * username, and property cloudId in create_time. Queries must use these Property objects
         * or the column names, not the property names.
         */
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        public final static Property fileId = new Property(1, String.class, "localPath", false, "file_id");
        public final static Property fileName = new Property(2, String.class, "fileName", false, "file_name");
        public final static Property username = new Property(3, String.class, "fileTitle", false, "username");
        public final static Property type = new Property(4, String.class, "fileExtension", false, "type");
        public final static Property format = new Property(5, String.class, "remoteUrl", false, "format");
        public final static Property createTime = new Property(6, String.class, "cloudId", false, "create_time");
        public final static Property memberId = new Property(7, String.class, "md5Hash", false, "member_id");
        public final static Property parentId = new Property(8, String.class, "parentId", false, "parent_id");
        public final static Property paperCode = new Property(9, String.class, "userId", false, "paper_code");
        public final static Property pId = new Property(10, String.class, "itemType", false, "p_id");
        /**
         * Columns typed int or long are primitive here and NOT NULL in the table, so they always
         * hold a value, while the String and Long columns may be null.
         */
        public final static Property fro = new Property(11, int.class, "sourceType", false, "fro");
        public final static Property size = new Property(12, long.class, "fileSize", false, "size");
        public final static Property openTime = new Property(13, Long.class, "modifiedTime", false, "open_time");
        public final static Property imagePath = new Property(14, String.class, "coverUrl", false, "image_path");
        public final static Property filePath = new Property(15, String.class, "author", false, "file_path");
        public final static Property pageNumber = new Property(16, int.class, "generateType", false, "page_number");
        public final static Property md5 = new Property(17, String.class, "savePath", false, "md5");
        public final static Property lastModified = new Property(18, long.class, "downloadTime", false, "last_modified");
        public final static Property state = new Property(19, int.class, "status", false, "state");
    }

    /**
     * Other names the callers use for some of the columns. greenDAO reads only the fields declared
     * in Properties itself, so each column is listed there once and the aliases live here.
     */
    public interface PropertyAliases {
        /**
         * Because Properties implements this interface, each alias can also be reached through
         * Properties. FilePath and Author both point at file_path, Format and RemoteUrl at format,
         * OpenTime and CacheTime at open_time, and PCode at paper_code.
         */
        public final static Property FilePath = Properties.filePath;
        public final static Property Format = Properties.format;
        public final static Property OpenTime = Properties.openTime;
        public final static Property PCode = Properties.paperCode;
        public final static Property Author = Properties.filePath;
        public final static Property RemoteUrl = Properties.format;
        public final static Property CacheTime = Properties.openTime;
    }


    /**
     * Builds the DAO without a session, whereas the second constructor ties it to a DaoSession, as
     * DaoSession does for its own instance.
     */
    public DocumentRecordDao(DaoConfig config) {
        super(config);
    }

    public DocumentRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left alone. DevOpenHelper.onCreate passes
        // false, so a leftover table there makes the statement fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_document_record\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: recordId
                "\"file_id\" TEXT," + // 1: localPath
                "\"file_name\" TEXT," + // 2: fileName
                "\"username\" TEXT," + // 3: fileTitle
                "\"type\" TEXT," + // 4: fileExtension
                "\"format\" TEXT," + // 5: remoteUrl
                "\"create_time\" TEXT," + // 6: cloudId
                "\"member_id\" TEXT," + // 7: md5Hash
                "\"parent_id\" TEXT," + // 8: parentId
                "\"paper_code\" TEXT," + // 9: userId
                "\"p_id\" TEXT," + // 10: itemType
                "\"fro\" INTEGER NOT NULL ," + // 11: sourceType
                "\"size\" INTEGER NOT NULL ," + // 12: fileSize
                "\"open_time\" INTEGER," + // 13: modifiedTime
                "\"image_path\" TEXT," + // 14: coverUrl
                "\"file_path\" TEXT," + // 15: author
                "\"page_number\" INTEGER NOT NULL ," + // 16: generateType
                "\"md5\" TEXT," + // 17: savePath
                "\"last_modified\" INTEGER NOT NULL ," + // 18: downloadTime
                "\"state\" INTEGER NOT NULL );"); // 19: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // The name is quoted as in createTable, and with ifExists false a missing table is an
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_document_record\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DocumentRecord entity) {
        // Clearing first ensures that a nullable value which is not bound below reads as NULL
        // rather than as an earlier row's value.
        stmt.clearBindings();
        Long recordId = entity.getRecordIdValue();
        // Statement parameters count from 1, so column index n in Properties binds at n + 1; for
        // example paper_code, at index 9, is parameter 10 and receives getUserIdValue. A null
        // recordId stays unbound, so SQLite assigns the next id.
        if (recordId != null) {
            stmt.bindLong(1, recordId);
        }
        bindString(stmt, 2, entity.getLocalPathValue());
        bindString(stmt, 3, entity.getFileNameValue());
        bindString(stmt, 4, entity.getFileTitleValue());
        bindString(stmt, 5, entity.getFileExtensionValue());
        bindString(stmt, 6, entity.getRemoteUrlValue());
        bindString(stmt, 7, entity.getCloudIdValue());
        bindString(stmt, 8, entity.getMd5HashValue());
        bindString(stmt, 9, entity.getParentIdValue());
        bindString(stmt, 10, entity.getUserIdValue());
        bindString(stmt, 11, entity.getItemTypeValue());
        // Primitive values are always bound, as the NOT NULL columns require.
        stmt.bindLong(12, entity.getSourceTypeValue());
        stmt.bindLong(13, entity.getFileSizeValue());
        Long modifiedTime = entity.getModifiedTimeValue();
        // A null modified time leaves parameter 14 unbound, which stores NULL in open_time.
        if (modifiedTime != null) {
            stmt.bindLong(14, modifiedTime);
        }
        bindString(stmt, 15, entity.getCoverUrlValue());
        bindString(stmt, 16, entity.getAuthorValue());
        stmt.bindLong(17, entity.getGenerateTypeValue());
        bindString(stmt, 18, entity.getSavePathValue());
        stmt.bindLong(19, entity.getDownloadTimeValue());
        stmt.bindLong(20, entity.getStatusValue());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DocumentRecord entity) {
        // Wraps the raw Android statement and delegates to the other bindValues, so both paths
        // bind the same way.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's part of the row, and a NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DocumentRecord readEntity(Cursor cursor, int offset) {
        // Creates an empty entity and fills it through the three-argument readEntity using the
        // same offset.
        DocumentRecord entity = new DocumentRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DocumentRecord entity, int offset) {
        // offset marks where this entity's columns start in the cursor, so a row can carry other
        // columns before them. The index added to offset must match the order in createTable.
        entity.setRecordIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLocalPathValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileNameValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFileTitleValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileExtensionValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemoteUrlValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCloudIdValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMd5HashValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setParentIdValue(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserIdValue(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setItemTypeValue(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // NOT NULL columns skip the isNull check and read straight into primitives.
        entity.setSourceTypeValue(cursor.getInt(offset + 11));
        entity.setFileSizeValue(cursor.getLong(offset + 12));
        entity.setModifiedTimeValue(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setCoverUrlValue(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAuthorValue(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setGenerateTypeValue(cursor.getInt(offset + 16));
        entity.setSavePathValue(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDownloadTimeValue(cursor.getLong(offset + 18));
        entity.setStatusValue(cursor.getInt(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DocumentRecord entity, long rowId) {
        // Stores the SQLite row id as the record's key, so the inserted entity can later be
        // updated or deleted by it.
        entity.setRecordIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DocumentRecord entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getRecordIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DocumentRecord entity) {
        // A null entity throws a NullPointerException here, and false means the entity carries no
        // id yet.
        return entity.getRecordIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update statements for this entity type.
        return true;
    }
    
}
