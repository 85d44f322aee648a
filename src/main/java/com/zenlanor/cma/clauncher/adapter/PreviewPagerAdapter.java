/*
 * Backs a pager with a fragment list supplied by the caller, so page count and page content both
 * come straight from that list.
 */
package com.zenlanor.cma.clauncher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Shows the given fragments as the pages of the preview pager, in list order.
 */
public class PreviewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list passed in is stored as is, so later changes to it show up in getItem and getCount.
     */
    private List<Fragment> mFragments;

    public PreviewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
