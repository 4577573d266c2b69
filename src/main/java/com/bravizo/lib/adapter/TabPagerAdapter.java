/*
 * Supplies a two-page pager in which page 0 is RecentDocFragment and page 1 is LocalDocFragment,
 * both taken from getInstance, with titles from each class's static getTitle.
 */
package com.bravizo.lib.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.lib.fragment.LocalDocFragment;
import com.bravizo.lib.fragment.RecentDocFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {

        switch(i){
            case 0:
                return RecentDocFragment.getInstance();
            case 1:
                return LocalDocFragment.getInstance();
            // Any index other than 0 or 1 gets the same page as index 1.
            default:
                return LocalDocFragment.getInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int i){

        switch(i){
            case 0:
                return RecentDocFragment.getTitle();
            case 1:
                return LocalDocFragment.getTitle();
            // Titles fall back the same way as getItem, so page and title stay matched.
            default:
                return LocalDocFragment.getTitle();
        }
    }

    @Override
    public int getCount() {
        // Must match the two cases handled in getItem and getPageTitle.
        return 2;
    }
}
