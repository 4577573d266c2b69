/*
 * Keeps one InitChapterInfo per key in a static map, plus a static pointer to the most recently
 * returned one. Callers fetch through getOrCreate, which checks the current entry first, then the
 * map, and builds and initialises a new entry only when neither holds the key. destoryDSS drops
 * just the current pointer and clearCache empties both, so all of this state is process-wide and
 * shared by every caller.
 */
package com.bravizo.reader.util;

import com.bravizo.reader.model.initFile.InitChapterInfo;

import java.util.HashMap;
import java.util.Map;

public class InitFileCache {
    public static String currentKey;
    public static InitChapterInfo current;
    public static Map<String, InitChapterInfo> entries;
    /**
     * Key of the EPUB book being read, under which its pages are laid out.
     */
    public static String currentDocId;

    static {
        InitFileCache.entries = new HashMap<String, InitChapterInfo>();
        InitFileCache.currentKey = "";
        InitFileCache.current = null;
    }

    public static void setCurrentKey(final String k) {
        InitFileCache.currentKey = k;
    }

    /**
     * Repeated calls with one key return the same object; nCode is used only when a new entry is
     * built, so a later call with a different nCode gets the existing entry unchanged.
     */
    public static InitChapterInfo getOrCreate(final String key, final int nCode) {
        // Fast path: the last returned entry already has this key; the null check on getMd5 keeps
        // equals from being called on null.
        if (InitFileCache.current != null && InitFileCache.current.getMd5() != null && InitFileCache.current.getMd5().equals(key)) {
            InitFileCache.entries.put(key, InitFileCache.current);
            return InitFileCache.current;
        }
        InitFileCache.current = InitFileCache.entries.get(key);
        if (InitFileCache.current != null) {
            return InitFileCache.current;
        }
        InitFileCache.current = findCached(key);
        if (InitFileCache.current != null) {
            return InitFileCache.current;
        }
        InitFileCache.current = createEntry(key, nCode);
        InitFileCache.entries.put(key, InitFileCache.current);
        return InitFileCache.current;
    }

    /**
     * Only the current pointer is cleared; the entry stays in the map, so a later getOrCreate with
     * the same key returns that same object again.
     */
    public static void destoryDSS(final String key) {
        if (InitFileCache.current != null && InitFileCache.current.getMd5().equals(key)) {
            InitFileCache.current = null;
        }
    }

    private static InitChapterInfo createEntry(final String key, final int nCode) {
        final InitChapterInfo chapterInfo = new InitChapterInfo();
        chapterInfo.init(nCode);
        chapterInfo.setMd5(key);
        InitFileCache.entries.put(key, chapterInfo);
        return chapterInfo;
    }

    private static InitChapterInfo findCached(final String key) {
        if (InitFileCache.entries.containsKey(key)) {
            return InitFileCache.current = InitFileCache.entries.get(key);
        }
        return null;
    }

    public static void clearCache() {
        InitFileCache.entries.clear();
        InitFileCache.current = null;
    }
}
