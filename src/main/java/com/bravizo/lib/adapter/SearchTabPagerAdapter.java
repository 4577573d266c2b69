/*
 * Feeds a two-tab pager. Position 0 shows AutoScanFragment and any other position shows
 * LocalDocIndexFragment, both obtained through their static getInstance. Each tab's title comes
 * from the matching static getTitle.
 */
package com.bravizo.lib.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.lib.fragment.LocalDocIndexFragment;
import com.bravizo.lib.fragment.AutoScanFragment;

public class SearchTabPagerAdapter extends FragmentPagerAdapter {

    public SearchTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        if(position == 0) {
            return AutoScanFragment.getInstance();
        } else {
            return LocalDocIndexFragment.getInstance();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {

        if(position == 0) {
            return AutoScanFragment.getTitle();
        } else {
            return LocalDocIndexFragment.getTitle();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
