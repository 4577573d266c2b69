/*
 * Extends the reader's session with DAOs for the library tables. For each table it clones the
 * config registered by DaoMaster, gives the copy an identity scope of the requested type, builds
 * the DAO on it and registers it by entity class so that generic session calls can find it. clear
 * empties the reader's caches first and then these four.
 */
package com.bravizo.lib.model.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The reader's session plus one DAO per library table.
 */
public class DaoSession extends com.bravizo.reader.model.db.DaoSession {

    private final DaoConfig documentRecordDaoConfig;
    private final DaoConfig downloadTaskDaoConfig;
    private final DaoConfig searchHistoryDaoConfig;
    private final DaoConfig userDaoConfig;

    private final DocumentRecordDao documentRecordDao;
    private final DownloadTaskDao downloadTaskDao;
    private final SearchHistoryDao searchHistoryDao;
    private final UserDao userDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db, type, daoConfigMap);

        // Cloning gives this session its own identity scope, so entities cached here are not
        // shared with other sessions built from the same DaoMaster.
        documentRecordDaoConfig = daoConfigMap.get(DocumentRecordDao.class).clone();
        documentRecordDaoConfig.initIdentityScope(type);

        downloadTaskDaoConfig = daoConfigMap.get(DownloadTaskDao.class).clone();
        downloadTaskDaoConfig.initIdentityScope(type);

        searchHistoryDaoConfig = daoConfigMap.get(SearchHistoryDao.class).clone();
        searchHistoryDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, because each DAO takes its
        // config and this session when it is constructed.
        documentRecordDao = new DocumentRecordDao(documentRecordDaoConfig, this);
        downloadTaskDao = new DownloadTaskDao(downloadTaskDaoConfig, this);
        searchHistoryDao = new SearchHistoryDao(searchHistoryDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        registerDao(DocumentRecord.class, documentRecordDao);
        registerDao(DownloadTask.class, downloadTaskDao);
        registerDao(SearchHistory.class, searchHistoryDao);
        // UserDao is registered under DocumentRecord2, so session calls made with a
        // DocumentRecord2 entity go through UserDao.
        registerDao(DocumentRecord2.class, userDao);
    }

    @Override
    public void clear() {
        super.clear();
        documentRecordDaoConfig.clearIdentityScope();
        downloadTaskDaoConfig.clearIdentityScope();
        searchHistoryDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
    }

    public DocumentRecordDao getDocumentRecordDao() {
        return documentRecordDao;
    }

    public DownloadTaskDao getDownloadTaskDao() {
        return downloadTaskDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }
}
