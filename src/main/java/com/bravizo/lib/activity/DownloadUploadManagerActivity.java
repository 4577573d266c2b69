/*
 * Hosts two pages in a ViewPager with a sliding tab strip and forwards the bar's select,
 * select-all and cancel buttons to the page showing. Index 0 goes to DownloadDetailsFragment and
 * any other index to DocUploadFragment, both reached through their static getInstance. showTopBar
 * and hideTopBar swap the two bars, while back and onDestroy close out select mode and the shared
 * fragment instances.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.doc88lib.diyview.SlidingTabLayout;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.ManagePagerAdapter;
import com.bravizo.lib.fragment.DocUploadFragment;
import com.bravizo.lib.fragment.DownloadDetailsFragment;

/**
 * Transfer list: the download manager (tab 0) and the upload manager (tab 1). While a tab is in
 * select mode the top bar with cancel and select-all takes the place of the title bar.
 */
public class DownloadUploadManagerActivity extends BaseActivity {
    private ViewPager pager;
    private View titleBar;
    private View topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_upload_manager);
        titleBar = ViewHelper.findView(this, R.id.manage_title_bar);
        topBar = ViewHelper.findView(this, R.id.manage_top_bar);
        pager = ViewHelper.findView(this, R.id.manage_pager);
        pager.setAdapter(new ManagePagerAdapter(getSupportFragmentManager()));
        // The "tab" extra picks the opening page and defaults to 0; MainActivity passes 1 to open
        // on uploads.
        pager.setCurrentItem(getIntent().getIntExtra("tab", 0));
        ((SlidingTabLayout) ViewHelper.findView(this, R.id.manage_tabs)).setViewPager(pager);
        ViewHelper.setOnClick(this, R.id.back, v -> finish());
        // Only the fragment is told; this handler does not swap the bars itself.
        ViewHelper.setOnClick(this, R.id.manage_select, v -> {
            if (pager.getCurrentItem() == 0) {
                DownloadDetailsFragment.getInstance().showSelectMode();
            } else {
                DocUploadFragment.getInstance().enterSelectMode();
            }
        });
        ViewHelper.setOnClick(this, R.id.manage_select_all, v -> {
            if (pager.getCurrentItem() == 0) {
                DownloadDetailsFragment.getInstance().onSelectAllClick(v);
            } else {
                DocUploadFragment.getInstance().onSelectAllClick(v);
            }
        });
        ViewHelper.setOnClick(this, R.id.manage_cancel, this::cancelSelect);
    }

    /**
     * Shared by the cancel button and the back key; the back key passes a null view, so the
     * fragments' handlers must accept null.
     */
    private void cancelSelect(View v) {
        if (pager.getCurrentItem() == 0) {
            DownloadDetailsFragment.getInstance().onCancelSelectClick(v);
        } else {
            DocUploadFragment.getInstance().onCancelClick(v);
        }
    }

    public void showTopBar() {
        // The two bars are kept mutually exclusive, since each method hides one before showing the
        // other.
        titleBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
    }

    public void hideTopBar() {
        topBar.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The top bar's visibility stands for select mode: while it shows, back leaves select mode
        // instead of closing the screen.
        if (topBar.getVisibility() == View.VISIBLE) {
            cancelSelect(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tabs are shared static instances; the next visit builds fresh ones.
        if (DownloadDetailsFragment.instance != null) {
            // The null checks cover a tab that was never created during this visit.
            DownloadDetailsFragment.instance.clearInstance();
        }
        if (DocUploadFragment.instance != null) {
            DocUploadFragment.instance.clearInstance();
        }
    }
}
