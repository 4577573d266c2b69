/*
 * Event payload pairing an int change type with the DocItem list it concerns, both fixed at
 * construction and read through the getters.
 */
package com.bravizo.lib.model.eventbus;

import com.bravizo.lib.model.DocItem;

import java.util.List;

public class DocsChangeEvent {

    /**
     * These five codes are the known type values, but the constructor does not check its type
     * argument against them.
     */
    public static final int DOCS_UPDATE_ALL = 1;
    public static final int DOCS_UPDATE_ONE = 2;
    public static final int DOCS_DELETE = 3;
    public static final int DOCS_INSERT = 4;
    public static final int DOCS_OPERATION = 5;


    private int type;
    private List<DocItem> documents;

    public DocsChangeEvent(int type, List<DocItem> documents) {
        this.type = type;
        // The caller's list reference is kept as is, so later changes to that list show through
        // getDocuments.
        this.documents = documents;
    }

    public int getType() {
        return type;
    }

    public List<DocItem> getDocuments() {
        return documents;
    }

}
