/*
 * Sets up the greenDAO schema for the reader's local SQLite database at version 14. It creates or
 * drops eleven tables through each DAO's static helpers, registers the same eleven DAO classes
 * with the base master, and hands out DaoSession objects built from the resulting config map.
 * OpenHelper creates every table when the database file is first made. DevOpenHelper answers any
 * version change by dropping all tables and recreating them, so stored rows are lost on upgrade.
 * newDevSession chains these steps: it opens a writable database through DevOpenHelper, wraps it
 * in a DaoMaster, then starts a session.
 */
package com.bravizo.reader.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the base master and to DatabaseOpenHelper. Raising it makes Android call
     * onUpgrade on existing databases, which with DevOpenHelper wipes all data.
     */
    public static final int SCHEMA_VERSION = 14;

    /**
     * With ifNotExists true, each CREATE gets IF NOT EXISTS, so tables already present are left
     * untouched. onCreate passes false because the database file is brand new.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        TxtStateDao.createTable(db, ifNotExists);
        DocDownloadDao.createTable(db, ifNotExists);
        TxtPageDao.createTable(db, ifNotExists);
        EpubChapterDao.createTable(db, ifNotExists);
        DocumentRecord2Dao.createTable(db, ifNotExists);
        TxtIndexDao.createTable(db, ifNotExists);
        ReadingLogDao.createTable(db, ifNotExists);
        BookmarkDao.createTable(db, ifNotExists);
        EpubIndexDao.createTable(db, ifNotExists);
        TxtLineDao.createTable(db, ifNotExists);
        PostilDao.createTable(db, ifNotExists);
    }

    /**
     * With ifExists false, a missing table makes its DROP statement fail. onUpgrade passes true so
     * that an older schema lacking some of these tables still gets fully wiped.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        TxtStateDao.dropTable(db, ifExists);
        DocDownloadDao.dropTable(db, ifExists);
        TxtPageDao.dropTable(db, ifExists);
        EpubChapterDao.dropTable(db, ifExists);
        DocumentRecord2Dao.dropTable(db, ifExists);
        TxtIndexDao.dropTable(db, ifExists);
        ReadingLogDao.dropTable(db, ifExists);
        BookmarkDao.dropTable(db, ifExists);
        EpubIndexDao.dropTable(db, ifExists);
        TxtLineDao.dropTable(db, ifExists);
        PostilDao.dropTable(db, ifExists);
    }

    public static DaoSession newDevSession(Context context, String name) {
        // getWritableDb opens or creates the file and runs onCreate or onUpgrade first, so the
        // tables exist before the session is built.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Every DAO class must be registered here before newSession is called. DaoSession looks up
     * each config in daoConfigMap by class and clones it, so an unregistered class would yield
     * null there.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TxtStateDao.class);
        registerDaoClass(DocDownloadDao.class);
        registerDaoClass(TxtPageDao.class);
        registerDaoClass(EpubChapterDao.class);
        registerDaoClass(DocumentRecord2Dao.class);
        registerDaoClass(TxtIndexDao.class);
        registerDaoClass(ReadingLogDao.class);
        registerDaoClass(BookmarkDao.class);
        registerDaoClass(EpubIndexDao.class);
        registerDaoClass(TxtLineDao.class);
        registerDaoClass(PostilDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session identity scope caches loaded entities by key, so repeated loads within one
        // session return the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // onCreate issues plain CREATE TABLE without IF NOT EXISTS, which works only because
            // every table was just dropped.
            onCreate(db);
        }
    }

}
