/*
 * Supplies two pages for a fragment pager: the index fragment at position 0 and the mark fragment
 * at position 1, with matching tab titles.
 */
package com.bravizo.reader.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.reader.fragment.IndexFragment;
import com.bravizo.reader.fragment.MarkFragment;

public class ReaderPagerAdapter extends FragmentPagerAdapter {

    public ReaderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 falls back to the index fragment, which matches the title
        // fallback below.
        switch (position){
            case 0:
                return IndexFragment.getInstance();
            case 1:
                return MarkFragment.getInstance();
            default:
                return IndexFragment.getInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return "目录";
            case 1:
                return "书签";
        }
        return "目录";
    }
}
