package com.bravizo.lib.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.lib.fragment.SearchDocFragment;
import com.bravizo.lib.fragment.SearchBookFragment;

/**
 * Two search tabs: index 0 searches documents and index 1 searches books. No page titles are
 * supplied.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {

        // Any index other than 0 falls back to the book search page. A shared page already held by
        // the pager of another screen stays there, and this pager gets a page of its own.
        switch(i){
            case 0:
                return SearchDocFragment.getInstance().isAdded() ? new SearchDocFragment() : SearchDocFragment.getInstance();
            case 1:
                return SearchBookFragment.getInstance().isAdded() ? new SearchBookFragment() : SearchBookFragment.getInstance();
            default:
                return SearchBookFragment.getInstance().isAdded() ? new SearchBookFragment() : SearchBookFragment.getInstance();
        }
    }


    @Override
    public int getCount() {
        // Must match the cases handled in getItem.
        return 2;
    }
}
