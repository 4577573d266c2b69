/*
 * Builds one database holding the reader's tables and four library tables. The static create and
 * drop methods run the reader's statements first and then each library table. The constructor adds
 * the library DAO classes to the config map, and newSession hands that map to this package's
 * DaoSession.
 */
package com.bravizo.lib.model.db;

import android.content.Context;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The reader's schema plus the library's tables, in one database: registers the library DAOs on
 * top of the reader's, so its sessions serve both.
 */
public class DaoMaster extends com.bravizo.reader.model.db.DaoMaster {

    public static void createAllTables(Database db, boolean ifNotExists) {
        com.bravizo.reader.model.db.DaoMaster.createAllTables(db, ifNotExists);
        DocumentRecordDao.createTable(db, ifNotExists);
        DownloadTaskDao.createTable(db, ifNotExists);
        SearchHistoryDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        com.bravizo.reader.model.db.DaoMaster.dropAllTables(db, ifExists);
        DocumentRecordDao.dropTable(db, ifExists);
        DownloadTaskDao.dropTable(db, ifExists);
        SearchHistoryDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db);
        // These calls must follow super(db). The DaoSession constructor looks up each of these
        // classes in daoConfigMap and clones its config, so a class left out here fails there with
        // a NullPointerException.
        registerDaoClass(DocumentRecordDao.class);
        registerDaoClass(DownloadTaskDao.class);
        registerDaoClass(SearchHistoryDao.class);
        registerDaoClass(UserDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With no argument the session uses a session-wide identity scope, so an entity loaded
        // twice in one session is the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates all tables of both packages; drops and recreates them all on upgrade. */
    public static class DevOpenHelper extends com.bravizo.reader.model.db.DaoMaster.DevOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Any schema version change drops every table in both packages and recreates them
            // empty, so all stored records, downloads, history and user rows are lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
