/*
 * Keeps the process-wide list of scan sessions and the index of the current one. createSession
 * stamps a new session with the current time in milliseconds, creates a directory named by that
 * value under the multi-scan cache path, appends the session and makes it current. While the index
 * is -1, getCurrentSession and getSessions first create a session, so the list they expose always
 * holds at least one entry. Only the Application passed on the first getInstance call is used;
 * arguments to later calls are ignored.
 */
package com.bravizo.pdfscan.model;

import android.app.Application;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.pdfscan.application.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private static SessionManager instance;

    private List<ScanSession> sessions;

    public boolean cacheEnabled = false;

    public boolean scanning = false;

    /**
     * Pages of a VIP user's PDF carry no watermark.
     */
    public boolean isVip = false;

    private StoragePaths cacheStorage;

    /**
     * -1 means no session has been created yet; setCurrentIndex stores any value unchecked, so an
     * index outside the list makes getCurrentSession throw.
     */
    private int currentIndex = -1;
    private Application application;

    private SessionManager(Application application){
        sessions = new ArrayList<>();
        cacheStorage = new StoragePaths(application);
        this.application = application;
    }

    public static SessionManager getInstance(Application application){
        if(instance == null){
            instance = new SessionManager(application);
        }

        return instance;
    }

    public int createSession(){


        ScanSession session = new ScanSession();
        long currentTimeMillis = System.currentTimeMillis();
        String cacheSavePath = cacheStorage.getMultiScanImageCacheSavePath();
        // The directory name is the session's creation millisecond followed by a separator, so two
        // sessions created in the same millisecond share one directory.
        String dirPath = cacheSavePath + currentTimeMillis + File.separator;
        session.setTimestamp(currentTimeMillis);
        session.setDirPath(dirPath);

        File dir = new File(session.getDirPath());
        FileUtils.makeFileDir(session.getDirPath());

        sessions.add(session);
        currentIndex = sessions.size() - 1;

        return currentIndex;
    }

    public ScanSession getCurrentSession(){
        if(currentIndex == -1){
            currentIndex = createSession();
        }

        return sessions.get(currentIndex);
    }

    public List<ScanSession> getSessions(){
        if(currentIndex == -1){
            currentIndex = createSession();
        }

        return sessions;
    }

    public void setSessions(List<ScanSession> sessions){
        this.sessions=sessions;
    }


    public int getCurrentIndex(){
        return currentIndex;
    }

    public void  setCurrentIndex(int index){
        currentIndex = index;
    }

    public String getCacheRoot(){
        return cacheStorage.getPdfDir();
    }
}
