/*
 * Maps DocumentRecord objects to rows of the t_doc_download SQLite table for greenDAO. Properties
 * fixes each field's ordinal and column name, createTable lays the columns out in that same order,
 * bindValues writes each field into statement slot ordinal + 1, and both readEntity methods read
 * it back from cursor column offset + ordinal. These orderings must stay aligned: inserting or
 * moving one column means changing Properties, createTable, both bindValues overloads and both
 * readEntity methods together. The db_id key is left to SQLite on insert when null, and
 * updateKeyAfterInsert copies the new row id back into the entity. Several columns are fed by
 * accessors whose names differ from the column, so the pairing is by position in the code, not by
 * name.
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
 * DAO for table "t_doc_download".
*/
public class DocDownloadDao extends AbstractDao<DocumentRecord, Long> 
{
    /**
     * Same table name that createTable and dropTable spell out literally, so renaming the table
     * means editing all three.
     */
    public static final String TABLENAME = "t_doc_download";

    /**
     * Properties of entity DocumentRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
    	// db使用的主键
        public final static Property dbId = new Property(0, Long.class, "_OOOOO0O00OOOO00O", true, "db_id");
        public final static Property docId = new Property(1, String.class, "_OO0OOOO000OOO0OO", false, "id");
        public final static Property filePath = new Property(2, String.class, "_0O00OO0O0OO000OO", false, "file_path");
        public final static Property pCode = new Property(3, String.class, "_O000O00O000OOO0O", false, "p_code");
        public final static Property username = new Property(4, String.class, "_0O0OOOOOOO0000O0", false, "username");
        public final static Property memberId = new Property(5, String.class, "_O0000O0OO0OO0OO0", false, "member_id");
        public final static Property nickName = new Property(6, String.class, "_OO0OOO00OOO00O0O", false, "nick_name");
        public final static Property description = new Property(7, String.class, "_000000000OO0OO00", false, "description");
        public final static Property face = new Property(8, String.class, "_OO0O0O0OO0OO000O", false, "face");
        /**
         * Primitive int, so it is always bound and the column is declared NOT NULL.
         */
        public final static Property page = new Property(9, int.class, "_O0OO000OOOO0OO00", false, "page");
        /**
         * Dates are stored as INTEGER epoch milliseconds from Date.getTime(), and a null Date
         * leaves the column NULL.
         */
        public final static Property date = new Property(10, java.util.Date.class, "_O000O0OO0O000000", false, "date");
        public final static Property readDate = new Property(11, java.util.Date.class, "_0OOOOO00O00O0OO0", false, "read_date");
        public final static Property image = new Property(12, String.class, "_OOO0O000O00OO0OO", false, "image");
        public final static Property title = new Property(13, String.class, "_O0000OOOOOOO0000", false, "title");
        public final static Property pageCount = new Property(14, int.class, "_OO00OO00O0OO0O0O", false, "pagecount");
        public final static Property docFormat = new Property(15, String.class, "_0O0OO000OO0OOO00", false, "docformat");
        public final static Property score = new Property(16, int.class, "_O00O0O00OO00OOOO", false, "score");
        public final static Property owner = new Property(17, String.class, "_0OOO0O00O0O000OO", false, "owner");
        public final static Property pId = new Property(18, String.class, "_0OO0O0OOO00000O0", false, "p_id");
        /**
         * Filled from getTagValue and read back through setTagValue.
         */
        public final static Property md5 = new Property(19, String.class, "_OO0000O0OOOOOO0O", false, "md5");
        // 文档大小  
        public final static Property fileSize = new Property(20, long.class, "_O0O0OO0OO0OO00OO", false, "file_size");
        public final static Property lastModified = new Property(21, long.class, "_OOO0OO0OO0O0O00O", false, "last_modified");
        /**
         * Filled from getCategoryValue, not from a file-id accessor.
         */
        public final static Property fileId = new Property(22, String.class, "_0O00O0O000OO0O0O", false, "file_id");
        /**
         * Filled from getSourceValue.
         */
        public final static Property workId = new Property(23, String.class, "_0OO000O0OO000O0O", false, "work_id");
        /**
         * Filled from getDownloadStateValue; as a primitive int it is never NULL.
         */
        public final static Property state = new Property(24, int.class, "_O0OOO0OOO000OO00", false, "state");
    };


    public DocDownloadDao(DaoConfig config) {
        // Used without a session.
        super(config);
    }
    
    public DocDownloadDao(DaoConfig config, DaoSession daoSession) {
        // Passes the session on to the base class along with the table config.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes a no-op on a database that already has the
        // table, instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields become INTEGER NOT NULL and reference fields nullable columns;
        // AUTOINCREMENT means SQLite assigns db_id when it is bound NULL and does not hand out ids
        // of deleted rows again.
        db.execSQL("CREATE TABLE " + constraint + "\"t_doc_download\" (" + //
        		"\"db_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0
                "\"id\" TEXT," + // 1
                "\"file_path\" TEXT," + // 2
                "\"p_code\" TEXT," + // 3
                "\"username\" TEXT," + // 4
                "\"member_id\" TEXT," + // 5
                "\"nick_name\" TEXT," + // 6
                "\"description\" TEXT," + // 7
                "\"face\" TEXT," + // 8
                "\"page\" INTEGER NOT NULL ," + // 9
                "\"date\" INTEGER," + // 10
                "\"read_date\" INTEGER," + // 11
                "\"image\" TEXT," + // 12
                "\"title\" TEXT," + // 13
                "\"pagecount\" INTEGER NOT NULL ," + // 14
                "\"docformat\" TEXT," + // 15
                "\"score\" INTEGER NOT NULL ," + // 16
                "\"owner\" TEXT," + // 17
                "\"p_id\" TEXT," + // 18
                "\"md5\" TEXT," + // 19
                "\"file_size\" INTEGER NOT NULL ," + // 20
                "\"last_modified\" INTEGER NOT NULL ," + // 21
                "\"file_id\" TEXT," + // 22
                "\"work_id\" TEXT," + // 23
                "\"state\" INTEGER NOT NULL );"); // 24
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent does not raise an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_doc_download\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */ 
    @Override
    protected final void bindValues(DatabaseStatement stmt, DocumentRecord entity) {
        // The statement is reused across entities and null fields skip their bind call, so without
        // clearing, a null field would silently keep the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves slot 1 NULL, which lets the AUTOINCREMENT key pick the new row's id on
        // insert.
        Long dbId = entity.getRecordIdValue();
        if (dbId != null) {
            stmt.bindLong(1, dbId);
        }
 
        // Slot numbers are 1-based, one above the Property ordinal: id has ordinal 1 and is bound
        // to slot 2.
        String docId = entity.getDocKey();
        if (docId != null) {
            stmt.bindString(2, docId);
        }
 
        String filePath = entity.getFileNameValue();
        if (filePath != null) {
            stmt.bindString(3, filePath);
        }
 
        String pCode = entity.getPCodeValue();
        if (pCode != null) {
            stmt.bindString(4, pCode);
        }
 
        String username = entity.getUsernameValue();
        if (username != null) {
            stmt.bindString(5, username);
        }
 
        String memberId = entity.getMemberIdValue();
        if (memberId != null) {
            stmt.bindString(6, memberId);
        }
 
        String nickName = entity.getNickNameValue();
        if (nickName != null) {
            stmt.bindString(7, nickName);
        }
 
        // The description column takes getSubtitleValue.
        String description = entity.getSubtitleValue();
        if (description != null) {
            stmt.bindString(8, description);
        }
 
        String face = entity.getFaceValue();
        if (face != null) {
            stmt.bindString(9, face);
        }
        // Bound unconditionally because the getter returns a primitive, matching the NOT NULL
        // column.
        stmt.bindLong(10, entity.getPageValue());
 
        // For example a Date 1500 ms after the epoch is stored as 1500.
        java.util.Date date = entity.getDateValue();
        if (date != null) {
            stmt.bindLong(11, date.getTime());
        }
 
        java.util.Date readDate = entity.getReadDateValue();
        if (readDate != null) {
            stmt.bindLong(12, readDate.getTime());
        }
 
        String image = entity.getImageValue();
        if (image != null) {
            stmt.bindString(13, image);
        }
 
        String title = entity.getTitleValue();
        if (title != null) {
            stmt.bindString(14, title);
        }
        stmt.bindLong(15, entity.getPageCountValue());
 
        String docFormat = entity.getDocFormatValue();
        if (docFormat != null) {
            stmt.bindString(16, docFormat);
        }
        stmt.bindLong(17, entity.getScoreValue());
 
        String owner = entity.getOwnerValue();
        if (owner != null) {
            stmt.bindString(18, owner);
        }
 
        String pId = entity.getPIdValue();
        if (pId != null) {
            stmt.bindString(19, pId);
        }
 
        // md5 column takes getTagValue.
        String md5 = entity.getTagValue();
        if (md5 != null) {
            stmt.bindString(20, md5);
        }
        // file_size takes getOffsetStartValue and last_modified takes getOffsetEndValue; both are
        // longs bound unconditionally into NOT NULL columns.
        stmt.bindLong(21, entity.getOffsetStartValue());
        stmt.bindLong(22, entity.getOffsetEndValue());
 
        // file_id takes getCategoryValue.
        String fileId = entity.getCategoryValue();
        if (fileId != null) {
            stmt.bindString(23, fileId);
        }
 
        // work_id takes getSourceValue.
        String workId = entity.getSourceValue();
        if (workId != null) {
            stmt.bindString(24, workId);
        }
        // Last slot, 25, matches the state column at ordinal 24.
        stmt.bindLong(25, entity.getDownloadStateValue());
    }

    /** @inheritdoc */ 
    @Override
    protected final void bindValues(SQLiteStatement paramSQLiteStatement, DocumentRecord entity) {
    	// Same slots and same getters as the DatabaseStatement overload; any change to one
    	// overload must be made to the other or the two insert paths will write different rows.
    	paramSQLiteStatement.clearBindings();
	 
	    Long dbId = entity.getRecordIdValue();
	    if (dbId != null) {
    		paramSQLiteStatement.bindLong(1, dbId);
	    }
	 
	    String docId = entity.getDocKey();
	    if (docId != null) {
    		paramSQLiteStatement.bindString(2, docId);
	    }
	 
	    String filePath = entity.getFileNameValue();
	    if (filePath != null) {
    		paramSQLiteStatement.bindString(3, filePath);
	    }
	 
	    String pCode = entity.getPCodeValue();
	    if (pCode != null) {
    		paramSQLiteStatement.bindString(4, pCode);
	    }
	 
	    String username = entity.getUsernameValue();
	    if (username != null) {
    		paramSQLiteStatement.bindString(5, username);
	    }
	 
	    String memberId = entity.getMemberIdValue();
	    if (memberId != null) {
    		paramSQLiteStatement.bindString(6, memberId);
	    }
	 
	    String nickName = entity.getNickNameValue();
	    if (nickName != null) {
    		paramSQLiteStatement.bindString(7, nickName);
	    }
	 
	    String description = entity.getSubtitleValue();
	    if (description != null) {
    		paramSQLiteStatement.bindString(8, description);
	    }
	 
	    String face = entity.getFaceValue();
	    if (face != null) {
    		paramSQLiteStatement.bindString(9, face);
	    }
	    paramSQLiteStatement.bindLong(10, entity.getPageValue());
	 
	    java.util.Date date = entity.getDateValue();
	    if (date != null) {
    		paramSQLiteStatement.bindLong(11, date.getTime());
	    }
	 
	    java.util.Date readDate = entity.getReadDateValue();
	    if (readDate != null) {
    		paramSQLiteStatement.bindLong(12, readDate.getTime());
	    }
	 
	    String image = entity.getImageValue();
	    if (image != null) {
    		paramSQLiteStatement.bindString(13, image);
	    }
	 
	    String title = entity.getTitleValue();
	    if (title != null) {
    		paramSQLiteStatement.bindString(14, title);
	    }
	    paramSQLiteStatement.bindLong(15, entity.getPageCountValue());
	 
	    String docFormat = entity.getDocFormatValue();
	    if (docFormat != null) {
    		paramSQLiteStatement.bindString(16, docFormat);
	    }
	    paramSQLiteStatement.bindLong(17, entity.getScoreValue());
	 
	    String owner = entity.getOwnerValue();
	    if (owner != null) {
    		paramSQLiteStatement.bindString(18, owner);
	    }
	 
	    String pId = entity.getPIdValue();
	    if (pId != null) {
    		paramSQLiteStatement.bindString(19, pId);
	    }
	 
	    String md5 = entity.getTagValue();
	    if (md5 != null) {
    		paramSQLiteStatement.bindString(20, md5);
	    }
	    paramSQLiteStatement.bindLong(21, entity.getOffsetStartValue());
	    paramSQLiteStatement.bindLong(22, entity.getOffsetEndValue());
	 
	    String fileId = entity.getCategoryValue();
	    if (fileId != null) {
    		paramSQLiteStatement.bindString(23, fileId);
	    }
	 
	    String workId = entity.getSourceValue();
	    if (workId != null) {
    		paramSQLiteStatement.bindString(24, workId);
	    }
	    paramSQLiteStatement.bindLong(25, entity.getDownloadStateValue());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor, so the key is read from offset
        // + 0 and a NULL db_id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DocumentRecord readEntity(Cursor cursor, int offset) {
    	// Arguments follow DocumentRecord's constructor parameter order; with offset 3, for
    	// example, title is read from column 3 + 13 = 16.
    	DocumentRecord entity = new DocumentRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // db_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // file_path
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // p_code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // member_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // nick_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // face
            cursor.getInt(offset + 9), // page
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // date
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // read_date
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // image
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // title
            cursor.getInt(offset + 14), // pagecount
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // docformat
            cursor.getInt(offset + 16), // score
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // owner
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // p_id
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // md5
            cursor.getLong(offset + 20), // file_size
            cursor.getLong(offset + 21), // last_modified
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // file_id
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // work_id
            cursor.getInt(offset + 24) // state
        );
        // A fresh instance each call; the overload below refills an existing one.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DocumentRecord entity, int offset) {
    	// Overwrites every field of the given instance, including its id, using the same offsets
    	// as the constructing overload.
    	entity.setRecordIdValue(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    	entity.setDocKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    	entity.setFileNameValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    	entity.setPCodeValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    	entity.setUsernameValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    	entity.setMemberIdValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    	entity.setNickNameValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    	entity.setSubtitleValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    	entity.setFaceValue(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    	entity.setPageValue(cursor.getInt(offset + 9));
    	// Stored milliseconds become a new Date; NULL stays null.
    	entity.setDateValue(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
    	entity.setReadDateValue(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
    	entity.setImageValue(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    	entity.setTitleValue(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
    	entity.setPageCountValue(cursor.getInt(offset + 14));
    	entity.setDocFormatValue(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
    	entity.setScoreValue(cursor.getInt(offset + 16));
    	entity.setOwnerValue(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    	entity.setPIdValue(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
    	entity.setTagValue(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
    	// file_size goes back into setOffsetStartValue and last_modified into setOffsetEndValue,
    	// mirroring bindValues.
    	entity.setOffsetStartValue(cursor.getLong(offset + 20));
    	entity.setOffsetEndValue(cursor.getLong(offset + 21));
    	entity.setCategoryValue(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
    	entity.setSourceValue(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
    	entity.setDownloadStateValue(cursor.getInt(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DocumentRecord entity, long rowId) {
        // Writes the SQLite row id into the entity so later updates and deletes by key address the
        // inserted row, and returns it as the key.
        entity.setRecordIdValue(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DocumentRecord entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getRecordIdValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DocumentRecord entity) {
        // A null id means the entity has not yet been given a row.
        return entity.getRecordIdValue() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks DocumentRecord rows as updatable through the base class.
        return true;
    }
    
}
