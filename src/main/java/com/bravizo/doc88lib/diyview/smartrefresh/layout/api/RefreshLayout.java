package com.bravizo.doc88lib.diyview.smartrefresh.layout.api;

/**
 * A layout that the user pulls down to refresh its content.
 */
public interface RefreshLayout {
    /** Ends the refresh the user started and hides the header. */
    void finishRefresh();
}
