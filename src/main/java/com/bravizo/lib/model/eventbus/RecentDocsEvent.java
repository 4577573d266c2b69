/*
 * Event payload pairing an int change type with the DocumentRecord list it concerns, both fixed at
 * construction.
 */
package com.bravizo.lib.model.eventbus;

import com.bravizo.lib.model.db.DocumentRecord;

import java.util.List;

public class RecentDocsEvent {

    /**
     * The four type codes are not checked by the constructor, so any int is accepted as the type.
     */
    public static final int RECENT_UPDATE_ALL = 1;
    public static final int RECENT_UPDATE_ONE = 2;
    public static final int RECENT_DELETE = 3;
    public static final int RECENT_INSERT = 4;

    private int type;
    private List<DocumentRecord> documents;

    public RecentDocsEvent(int type, List<DocumentRecord> documents) {
        this.type = type;
        // The passed list reference is stored and returned as is.
        this.documents = documents;
    }

    public int getType() {
        return type;
    }

    public List<DocumentRecord> getDocuments() {
        return documents;
    }

}
