/*
 * Maps ReadingLog objects to the t_readinglog SQLite table through greenDAO's AbstractDao, keyed
 * by the Long id column. createTable and dropTable manage the schema, bindValues writes an
 * entity's fourteen fields into statement parameters 1 to 14, and the readEntity and readKey
 * methods rebuild entities from cursor columns starting at a given offset. All of these depend on
 * one shared column order, id at position 0 through last_modified at 13, which the Properties
 * ordinals, the CREATE TABLE statement and the ReadingLog constructor follow. After an insert, the
 * new row id is handed to updateKeyAfterInsert, which stores it on the entity.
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

public class ReadingLogDao extends AbstractDao<ReadingLog, Long> {
    /**
     * Must agree with the table name hard-coded in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "t_readinglog";

    /**
     * Each ordinal equals the column's position in the table. For example, FileSize has ordinal
     * 12, so it is read at cursor offset i+12 and bound to statement parameter 13. Id is the only
     * property flagged as the primary key.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "_OO0OOOO000OOO0OO", true, "_id");
        public static final Property FilePath = new Property(1, String.class, "_0O00OO0O0OO000OO", false, "file_path");
        public static final Property PCode = new Property(2, String.class, "_O000O00O000OOO0O", false, "p_code");
        public static final Property Username = new Property(3, String.class, "_0O0OOOOOOO0000O0", false, "username");
        public static final Property Page = new Property(4, Integer.TYPE, "_O0OO000OOOO0OO00", false, "page");
        public static final Property Date = new Property(5, Date.class, "_O000O0OO0O000000", false, "date");
        public static final Property Image = new Property(6, String.class, "_OOO0O000O00OO0OO", false, "image");
        public static final Property Title = new Property(7, String.class, "_O0000OOOOOOO0000", false, "title");
        public static final Property Pagecount = new Property(8, Integer.TYPE, "_OO00OO00O0OO0O0O", false, "pagecount");
        public static final Property Docformat = new Property(9, String.class, "_0O0OO000OO0OOO00", false, "docformat");
        public static final Property PId = new Property(10, String.class, "_0OO0O0OOO00000O0", false, "p_id");
        public static final Property Md5 = new Property(11, String.class, "_OO0000O0OOOOOO0O", false, "md5");
        public static final Property FileSize = new Property(12, Long.TYPE, "_O0O0OO0OO0OO00OO", false, "file_size");
        public static final Property LastModified = new Property(13, Long.TYPE, "_OOO0OO0OO0O0O00O", false, "last_modified");
    }

    public ReadingLogDao(DaoConfig daoConfig) {
        super(daoConfig);
    }

    public ReadingLogDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
    }

    /**
     * Returning true tells AbstractDao that existing rows of this entity may be updated, not only
     * inserted.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Receives the rowid SQLite produced for the insert. For example, an entity inserted with a
     * null id that gets rowid 42 has setId(42) called on it, and 42 is returned as its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(ReadingLog readingLog, long j) {
        readingLog.setId(j);
        return j;
    }

    /**
     * Tolerates a null entity by returning null. hasKey below dereferences its argument, so it
     * needs a non-null entity, and it reports false for entities whose id is still null.
     */
    @Override
    public Long getKey(ReadingLog readingLog) {
        if (readingLog != null) {
            return readingLog.getId();
        }
        return null;
    }

    @Override
    public boolean hasKey(ReadingLog readingLog) {
        return readingLog.getId() != null;
    }

    /**
     * Passing true adds IF NOT EXISTS, so running this against an existing table does nothing
     * instead of failing. AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. The four
     * primitive fields get NOT NULL columns, and date is an INTEGER holding epoch milliseconds.
     */
    public static void createTable(Database database, boolean z) {
        database.execSQL("CREATE TABLE " + (z ? "IF NOT EXISTS " : "") + "\"t_readinglog\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"file_path\" TEXT,\"p_code\" TEXT,\"username\" TEXT,\"page\" INTEGER NOT NULL ,\"date\" INTEGER,\"image\" TEXT,\"title\" TEXT,\"pagecount\" INTEGER NOT NULL ,\"docformat\" TEXT,\"p_id\" TEXT,\"md5\" TEXT,\"file_size\" INTEGER NOT NULL ,\"last_modified\" INTEGER NOT NULL );");
    }

    /**
     * Passing true adds IF EXISTS, so dropping a table that is absent does not fail.
     */
    public static void dropTable(Database database, boolean z) {
        database.execSQL("DROP TABLE " + (z ? "IF EXISTS " : "") + "\"t_readinglog\"");
    }

    /**
     * Parameter n holds the column at position n-1, since SQLite parameters start at 1.
     * clearBindings runs first so that a null field, which skips its bind, leaves that parameter
     * NULL instead of keeping the value bound for the previous entity on a reused statement.
     */
    @Override
    protected final void bindValues(DatabaseStatement databaseStatement, ReadingLog readingLog) {
        databaseStatement.clearBindings();
        Long id = readingLog.getId();
        // When id is null, parameter 1 stays NULL, and on insert the INTEGER PRIMARY KEY column
        // then gets a fresh id from SQLite.
        if (id != null) {
            databaseStatement.bindLong(1, id.longValue());
        }
        String file_path = readingLog.getFilePath();
        if (file_path != null) {
            databaseStatement.bindString(2, file_path);
        }
        String p_code = readingLog.getPCode();
        if (p_code != null) {
            databaseStatement.bindString(3, p_code);
        }
        String username = readingLog.getUsernameField();
        if (username != null) {
            databaseStatement.bindString(4, username);
        }
        // Bound unconditionally because the field is a primitive int and the column is NOT NULL.
        databaseStatement.bindLong(5, (long) readingLog.getPageField());
        Date date = readingLog.getDateField();
        if (date != null) {
            // Stored as milliseconds since the epoch, which readEntity turns back into a Date.
            databaseStatement.bindLong(6, date.getTime());
        }
        String image = readingLog.getImageField();
        if (image != null) {
            databaseStatement.bindString(7, image);
        }
        String title = readingLog.getTitleField();
        if (title != null) {
            databaseStatement.bindString(8, title);
        }
        databaseStatement.bindLong(9, (long) readingLog.getPagecountField());
        String docformat = readingLog.getDocformatField();
        if (docformat != null) {
            databaseStatement.bindString(10, docformat);
        }
        String pId = readingLog.getPId();
        if (pId != null) {
            databaseStatement.bindString(11, pId);
        }
        String md5 = readingLog.getMd5();
        if (md5 != null) {
            databaseStatement.bindString(12, md5);
        }
        databaseStatement.bindLong(13, readingLog.getFileSize());
        databaseStatement.bindLong(14, readingLog.getLastModified());
    }

    /**
     * Same binding as the DatabaseStatement overload, but for Android's SQLiteStatement; any
     * change to column order or null handling has to be made in both overloads to keep them
     * consistent.
     */
    @Override
    protected final void bindValues(SQLiteStatement sQLiteStatement, ReadingLog readingLog) {
        sQLiteStatement.clearBindings();
        Long id = readingLog.getId();
        if (id != null) {
            sQLiteStatement.bindLong(1, id.longValue());
        }
        String file_path = readingLog.getFilePath();
        if (file_path != null) {
            sQLiteStatement.bindString(2, file_path);
        }
        String p_code = readingLog.getPCode();
        if (p_code != null) {
            sQLiteStatement.bindString(3, p_code);
        }
        String username = readingLog.getUsernameField();
        if (username != null) {
            sQLiteStatement.bindString(4, username);
        }
        sQLiteStatement.bindLong(5, (long) readingLog.getPageField());
        Date date = readingLog.getDateField();
        if (date != null) {
            sQLiteStatement.bindLong(6, date.getTime());
        }
        String image = readingLog.getImageField();
        if (image != null) {
            sQLiteStatement.bindString(7, image);
        }
        String title = readingLog.getTitleField();
        if (title != null) {
            sQLiteStatement.bindString(8, title);
        }
        sQLiteStatement.bindLong(9, (long) readingLog.getPagecountField());
        String docformat = readingLog.getDocformatField();
        if (docformat != null) {
            sQLiteStatement.bindString(10, docformat);
        }
        String pId = readingLog.getPId();
        if (pId != null) {
            sQLiteStatement.bindString(11, pId);
        }
        String md5 = readingLog.getMd5();
        if (md5 != null) {
            sQLiteStatement.bindString(12, md5);
        }
        sQLiteStatement.bindLong(13, readingLog.getFileSize());
        sQLiteStatement.bindLong(14, readingLog.getLastModified());
    }

    /**
     * The argument i is the cursor index where this entity's columns start, so the id is at i+0; a
     * NULL id column yields null rather than a number.
     */
    @Override
    public Long readKey(Cursor cursor, int i) {
        int i2 = i + 0;
        return cursor.isNull(i2) ? null : Long.valueOf(cursor.getLong(i2));
    }

    /**
     * Reads column i+k for each position k. Nullable columns are checked with isNull, while the
     * NOT NULL page, pagecount, file_size and last_modified columns are read directly. The values
     * are passed to the constructor in column order, with pagecount (i+8) and the two longs (i+12,
     * i+13) read inline inside the call.
     */
    @Override
    public ReadingLog readEntity(Cursor cursor, int i) {
        Date date;
        int i2 = i + 0;
        Long valueOf = cursor.isNull(i2) ? null : Long.valueOf(cursor.getLong(i2));
        int i3 = i + 1;
        String string = cursor.isNull(i3) ? null : cursor.getString(i3);
        int i4 = i + 2;
        String string2 = cursor.isNull(i4) ? null : cursor.getString(i4);
        int i5 = i + 3;
        String string3 = cursor.isNull(i5) ? null : cursor.getString(i5);
        int i6 = cursor.getInt(i + 4);
        int i7 = i + 5;
        // A NULL date column becomes a null Date, not a Date at epoch 0.
        if (cursor.isNull(i7)) {
            date = null;
        } else {
            date = new Date(cursor.getLong(i7));
        }
        int i8 = i + 6;
        String string4 = cursor.isNull(i8) ? null : cursor.getString(i8);
        int i9 = i + 7;
        String string5 = cursor.isNull(i9) ? null : cursor.getString(i9);
        int i10 = i + 9;
        String string6 = cursor.isNull(i10) ? null : cursor.getString(i10);
        int i11 = i + 10;
        String string7 = cursor.isNull(i11) ? null : cursor.getString(i11);
        int i12 = i + 11;
        String string8 = cursor.isNull(i12) ? null : cursor.getString(i12);
        return new ReadingLog(valueOf, string, string2, string3, i6, date, string4, string5, cursor.getInt(i + 8), string6, string7, string8, cursor.getLong(i + 12), cursor.getLong(i + 13));
    }

    /**
     * Overwrites every field of the given entity in place, including its id, from the same columns
     * that the other readEntity uses; a NULL column sets the matching reference field to null.
     */
    @Override
    public void readEntity(Cursor cursor, ReadingLog readingLog, int i) {
        String str;
        String str2;
        String str3;
        String str4;
        String str5 = null;
        Date date;
        int i3 = i + 0;
        readingLog.setId(cursor.isNull(i3) ? null : Long.valueOf(cursor.getLong(i3)));
        int i4 = i + 1;
        String string = cursor.isNull(i4) ? null : cursor.getString(i4);
        readingLog.setFilePath(string);
        int i5 = i + 2;
        String string2 = cursor.isNull(i5) ? null : cursor.getString(i5);
        readingLog.setPCode(string2);
        int i6 = i + 3;
        if (cursor.isNull(i6)) {
            str = null;
        } else {
            str = cursor.getString(i6);
        }
        readingLog.setUsernameField(str);
        readingLog.setPageField(cursor.getInt(i + 4));
        int i7 = i + 5;
        if (cursor.isNull(i7)) {
            date = null;
        } else {
            date = new Date(cursor.getLong(i7));
        }
        readingLog.setDateField(date);
        int i8 = i + 6;
        if (cursor.isNull(i8)) {
            str2 = null;
        } else {
            str2 = cursor.getString(i8);
        }
        readingLog.setImageField(str2);
        int i9 = i + 7;
        if (cursor.isNull(i9)) {
            str3 = null;
        } else {
            str3 = cursor.getString(i9);
        }
        readingLog.setTitleField(str3);
        readingLog.setPagecountField(cursor.getInt(i + 8));
        int i10 = i + 9;
        if (cursor.isNull(i10)) {
            str4 = null;
        } else {
            str4 = cursor.getString(i10);
        }
        readingLog.setDocformatField(str4);
        int i11 = i + 10;
        readingLog.setPId(cursor.isNull(i11) ? null : cursor.getString(i11));
        int i12 = i + 11;
        // str5 is never assigned after being set to null, so a NULL md5 column sets md5 to null,
        // the same as the other nullable columns.
        readingLog.setMd5(!cursor.isNull(i12) ? cursor.getString(i12) : str5);
        // These NOT NULL columns are read without an isNull check, matching the primitive long
        // fields they fill.
        readingLog.setFileSize(cursor.getLong(i + 12));
        readingLog.setLastModified(cursor.getLong(i + 13));
    }
}
