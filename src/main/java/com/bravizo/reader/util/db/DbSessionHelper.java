/*
 * Both getters are synchronized on the class and build their object on the first call. Callers on
 * any thread therefore share one session and one async session made from it.
 */
package com.bravizo.reader.util.db;

import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DaoMaster;
import com.bravizo.lib.model.db.DaoSession;

import org.greenrobot.greendao.async.AsyncSession;

/**
 * The one database of the app. Its session holds the reader's DAOs and the library's, so it is
 * both a reader and a library DaoSession. The database is opened on first use from the
 * application context and stays open for the life of the process.
 */
public class DbSessionHelper {
    private static final String DB_NAME = "reader.db";

    private static DaoSession session;
    private static AsyncSession asyncSession;

    public static synchronized DaoSession getSessionInstance() {
        if (session == null) {
            // greenDAO's DevOpenHelper drops and recreates every table when the schema version
            // rises.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(Doc88Application.getAppctx(), DB_NAME);
            session = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return session;
    }

    /**
     * Runs its operations on greenDAO's background thread, in the same session.
     */
    public static synchronized AsyncSession getAsyncSessionInstance() {
        if (asyncSession == null) {
            // This takes the class lock a second time, which Java allows the thread that already
            // holds it.
            asyncSession = getSessionInstance().startAsyncSession();
        }
        return asyncSession;
    }
}
