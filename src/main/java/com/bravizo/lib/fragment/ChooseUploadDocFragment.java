/*
 * Runs the upload-document chooser: a ViewPager of tab pages tied to a SlidingTabLayout, plus a
 * back control and a select-all toggle. It drives the two child list fragments through their
 * static getInstance singletons. Select-all toggles RecentDocFragment. Back clears both lists and
 * signals the host activity. getUploadFiles collects the selection of whichever tab is current.
 * Each new instance stores itself in currentInstance in onCreate, so static callers reach the live
 * fragment, and clearInstance resets it along with both child singletons.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.doc88lib.diyview.SlidingTabLayout;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.TabPagerAdapter;
import com.bravizo.lib.model.db.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class ChooseUploadDocFragment extends PlaceholderFragment {
    private View rootView;
    public SlidingTabLayout tabs;
    private TabPagerAdapter pagerAdapter;
    private ViewPager pager;
    private static ChooseUploadDocFragment currentInstance;
    private TextView selectAllButton;


    /**
     * Creates an instance only when none is registered; once the system creates the fragment,
     * onCreate overwrites the field so later calls return that attached instance.
     */
    public static ChooseUploadDocFragment getInstance() {
        if (currentInstance == null) {
            currentInstance = new ChooseUploadDocFragment();
        }
        return currentInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and reused, but the view lookups, listeners and a fresh
        // adapter below are set up again on every view creation.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_upload_choose_doc,null);
        }
        tabs = ViewHelper.findView(rootView, R.id.choose_upload_doc_sliding_tab);
        pager= ViewHelper.findView(rootView, R.id.choose_upload_doc_pager);
        selectAllButton = ViewHelper.findView(rootView, R.id.choose_upload_doc_select_all);
        ViewHelper.setOnClick(rootView,R.id.back,this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.choose_upload_doc_select_all,this::onViewClicked);
        // The pages are nested fragments, so they are owned by this fragment's child
        // FragmentManager and follow its lifecycle.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Select-all only acts on RecentDocFragment, which getUploadFiles maps to page 0,
                // so the button is hidden on every other page.
                if (position == 0) {
                    selectAllButton.setVisibility(View.VISIBLE);
                } else {
                    selectAllButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabs.setViewPager(pager);
      return rootView;
    }

    private void onViewClicked(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            UploadWaitingListActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            // Sends event code 110 to the host, then drops the selections in both lists so the
            // chooser starts empty next time.
            activity.onChooseDocEvent(110);
            clearSelections();
        } else if (id == R.id.choose_upload_doc_select_all) {
            // toggleSelectAll returns the new state, true when everything ended up selected, and
            // that state picks the label.
            updateSelectAllText(RecentDocFragment.getInstance().toggleSelectAll());
        }
    }
    /**
     * Requires RecentDocFragment's list view to have been built, because clearSelected notifies
     * its adapter.
     */
    public void clearSelections() {
        RecentDocFragment.getInstance().clearSelected();
        LocalDocFragment.getInstance().clearSelection();
        updateSelectAllText(false);
    }

    /**
     * true shows the deselect-all label and false the select-all label; selectAllButton only
     * exists after onCreateView has run.
     */
    public void updateSelectAllText(boolean selected) {
        selectAllButton.setText(selected ? "取消全选" : "全选");
    }

    /**
     * Returns null when the fragment is detached or hosted elsewhere, so callers just return.
     */
    private UploadWaitingListActivity getHostActivity() {
        if (isAdded() && getActivity() != null && getActivity() instanceof UploadWaitingListActivity) {
            return (UploadWaitingListActivity) getActivity();
        }
        return null;
    }


    /**
     * Copies the current tab's selection into a new list, so callers can change it without
     * touching fragment state; any tab index other than 0 or 1 yields an empty list.
     */
    public List<DownloadTask> getUploadFiles() {
        List<DownloadTask> list = new ArrayList<>();
        switch (tabs.getCurrentTab()) {
            case 0:
                list.addAll(RecentDocFragment.getInstance().getSelectedDocs());
                break;
            case 1:
                list.addAll(LocalDocFragment.getInstance().getSelectedItems());
                break;
            default:
        }
        return list;
    }

    /**
     * Resets all three singletons so the next getInstance calls build fresh fragments.
     */
    public static void clearInstance() {
        currentInstance = null;
        RecentDocFragment.clearInstance();
        LocalDocFragment.clearInstance();
    }
}
