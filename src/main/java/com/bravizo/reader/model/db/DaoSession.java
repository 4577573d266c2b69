/*
 * Gives each database session its own set of eleven DAOs. The constructor copies every DAO's
 * config from the master's shared map, gives each copy an identity scope of the requested type,
 * builds the DAO on that copy, and registers it under an entity class so generic session calls can
 * find it. clear() empties all eleven identity caches, after which loads read fresh rows instead
 * of returning cached objects. The getters return the same DAO instances for the whole life of the
 * session.
 */
package com.bravizo.reader.model.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session config copies, kept as fields so that clear() can reach each identity
     * scope later.
     */
    private final DaoConfig txtStateDaoConfig;
    private final DaoConfig docDownloadDaoConfig;
    private final DaoConfig txtPageDaoConfig;
    private final DaoConfig epubChapterDaoConfig;
    private final DaoConfig documentRecord2DaoConfig;
    private final DaoConfig txtIndexDaoConfig;
    private final DaoConfig readingLogDaoConfig;
    private final DaoConfig bookmarkDaoConfig;
    private final DaoConfig epubIndexDaoConfig;
    private final DaoConfig txtLineDaoConfig;
    private final DaoConfig postilDaoConfig;

    /**
     * There is one DAO per table, each bound to this session's config copy and to this session.
     */
    private final TxtStateDao txtStateDao;
    private final DocDownloadDao docDownloadDao;
    private final TxtPageDao txtPageDao;
    private final EpubChapterDao epubChapterDao;
    private final DocumentRecord2Dao documentRecord2Dao;
    private final TxtIndexDao txtIndexDao;
    private final ReadingLogDao readingLogDao;
    private final BookmarkDao bookmarkDao;
    private final EpubIndexDao epubIndexDao;
    private final TxtLineDao txtLineDao;
    private final PostilDao postilDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // The config is cloned so that initIdentityScope affects only this session's copy. Without
        // the clone, sessions from the same master would share one map entry and its cache.
        txtStateDaoConfig = daoConfigMap.get(TxtStateDao.class).clone();
        txtStateDaoConfig.initIdentityScope(type);

        docDownloadDaoConfig = daoConfigMap.get(DocDownloadDao.class).clone();
        docDownloadDaoConfig.initIdentityScope(type);

        txtPageDaoConfig = daoConfigMap.get(TxtPageDao.class).clone();
        txtPageDaoConfig.initIdentityScope(type);

        epubChapterDaoConfig = daoConfigMap.get(EpubChapterDao.class).clone();
        epubChapterDaoConfig.initIdentityScope(type);

        documentRecord2DaoConfig = daoConfigMap.get(DocumentRecord2Dao.class).clone();
        documentRecord2DaoConfig.initIdentityScope(type);

        txtIndexDaoConfig = daoConfigMap.get(TxtIndexDao.class).clone();
        txtIndexDaoConfig.initIdentityScope(type);

        readingLogDaoConfig = daoConfigMap.get(ReadingLogDao.class).clone();
        readingLogDaoConfig.initIdentityScope(type);

        bookmarkDaoConfig = daoConfigMap.get(BookmarkDao.class).clone();
        bookmarkDaoConfig.initIdentityScope(type);

        epubIndexDaoConfig = daoConfigMap.get(EpubIndexDao.class).clone();
        epubIndexDaoConfig.initIdentityScope(type);

        txtLineDaoConfig = daoConfigMap.get(TxtLineDao.class).clone();
        txtLineDaoConfig.initIdentityScope(type);

        postilDaoConfig = daoConfigMap.get(PostilDao.class).clone();
        postilDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs are scoped, since each DAO takes its config,
        // identity scope included, at construction.
        txtStateDao = new TxtStateDao(txtStateDaoConfig, this);
        docDownloadDao = new DocDownloadDao(docDownloadDaoConfig, this);
        txtPageDao = new TxtPageDao(txtPageDaoConfig, this);
        epubChapterDao = new EpubChapterDao(epubChapterDaoConfig, this);
        documentRecord2Dao = new DocumentRecord2Dao(documentRecord2DaoConfig, this);
        txtIndexDao = new TxtIndexDao(txtIndexDaoConfig, this);
        readingLogDao = new ReadingLogDao(readingLogDaoConfig, this);
        bookmarkDao = new BookmarkDao(bookmarkDaoConfig, this);
        epubIndexDao = new EpubIndexDao(epubIndexDaoConfig, this);
        txtLineDao = new TxtLineDao(txtLineDaoConfig, this);
        postilDao = new PostilDao(postilDaoConfig, this);

        // registerDao maps an entity class to the DAO that handles it. Base session methods such
        // as insert(entity) pick the DAO by the entity's runtime class, so each entity class must
        // appear once here.
        registerDao(TxtState.class, txtStateDao);
        registerDao(DocumentRecord.class, docDownloadDao);
        registerDao(DocRecord.class, txtPageDao);
        registerDao(EpubChapter.class, epubChapterDao);
        registerDao(DocumentRecord2.class, documentRecord2Dao);
        registerDao(TxtIndex.class, txtIndexDao);
        registerDao(ReadingLog.class, readingLogDao);
        registerDao(Bookmark.class, bookmarkDao);
        registerDao(ReadRecord.class, epubIndexDao);
        registerDao(TxtLine.class, txtLineDao);
        registerDao(Postil.class, postilDao);
    }
    
    /**
     * Only cached objects are dropped; no rows change. Objects callers still hold stay usable but
     * are no longer the same instances that later loads return.
     */
    public void clear() {
        txtStateDaoConfig.clearIdentityScope();
        docDownloadDaoConfig.clearIdentityScope();
        txtPageDaoConfig.clearIdentityScope();
        epubChapterDaoConfig.clearIdentityScope();
        documentRecord2DaoConfig.clearIdentityScope();
        txtIndexDaoConfig.clearIdentityScope();
        readingLogDaoConfig.clearIdentityScope();
        bookmarkDaoConfig.clearIdentityScope();
        epubIndexDaoConfig.clearIdentityScope();
        txtLineDaoConfig.clearIdentityScope();
        postilDaoConfig.clearIdentityScope();
    }

    /**
     * The getters hand out the DAOs built in the constructor, so every call on one session yields
     * the same instance and shares its cache.
     */
    public TxtStateDao getTxtStateDao() {
        return txtStateDao;
    }

    public DocDownloadDao getDocDownloadDao() {
        return docDownloadDao;
    }

    public TxtPageDao getTxtPageDao() {
        return txtPageDao;
    }

    public EpubChapterDao getEpubChapterDao() {
        return epubChapterDao;
    }

    public DocumentRecord2Dao getDocumentRecord2Dao() {
        return documentRecord2Dao;
    }

    public TxtIndexDao getTxtIndexDao() {
        return txtIndexDao;
    }

    public ReadingLogDao getReadingLogDao() {
        return readingLogDao;
    }

    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    public EpubIndexDao getEpubIndexDao() {
        return epubIndexDao;
    }

    public TxtLineDao getTxtLineDao() {
        return txtLineDao;
    }

    public PostilDao getPostilDao() {
        return postilDao;
    }

}
