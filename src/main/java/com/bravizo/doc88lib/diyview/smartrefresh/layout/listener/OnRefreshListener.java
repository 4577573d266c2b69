/*
 * Callback contract for pull-to-refresh: the layout calls onRefresh and passes itself, so the
 * listener can finish it when its work is done.
 */
package com.bravizo.doc88lib.diyview.smartrefresh.layout.listener;

import com.bravizo.doc88lib.diyview.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    /** The user pulled the layout far enough and let go; call finishRefresh when done. */
    void onRefresh(RefreshLayout refreshLayout);
}
