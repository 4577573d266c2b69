/*
 * Supplies WelcomeGuideFragment pages to a fragment pager. Each page's fragment is created on its
 * first request and kept in a field, so later requests return the same instance. Each fragment is
 * told its page index. The page-3 fragment also receives filterEnabled as its open-home-on-click
 * setting.
 */
package com.bravizo.lib.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.lib.fragment.WelcomeGuideFragment;

public class DocTabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Read only when the page-3 fragment is first built.
     */
    boolean filterEnabled = false;

    WelcomeGuideFragment tab0Fragment;
    WelcomeGuideFragment tab1Fragment;
    WelcomeGuideFragment tab2Fragment;
    WelcomeGuideFragment tab3Fragment;

    public DocTabPagerAdapter(FragmentManager fm, boolean filterEnabled) {
        super(fm);
        this.filterEnabled = filterEnabled;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                if(tab0Fragment == null) {
                    tab0Fragment = new WelcomeGuideFragment();
                    tab0Fragment.setPageIndex(0);
                };
                return tab0Fragment;
            case 1:
                if(tab1Fragment == null) {
                    tab1Fragment = new WelcomeGuideFragment();
                    tab1Fragment.setPageIndex(1);
                };
                return tab1Fragment;
            case 2:
                if(tab2Fragment == null) {
                    tab2Fragment = new WelcomeGuideFragment();
                    tab2Fragment.setPageIndex(2);
                };
                return tab2Fragment;
            case 3:
                if(tab3Fragment == null) {
                    tab3Fragment = new WelcomeGuideFragment();
                    tab3Fragment.setPageIndex(3);
                    tab3Fragment.setOpenHomeOnClick(filterEnabled);
                };
                return tab3Fragment;
        }

        // Positions outside 0 to 3 fall back to the page-0 fragment instead of returning null,
        // which the NonNull contract forbids.
        if(tab0Fragment == null) {
            tab0Fragment = new WelcomeGuideFragment();
            tab0Fragment.setPageIndex(0);
        };
        return tab0Fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
