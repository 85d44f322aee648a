/*
 * Horizontal row of dot images showing the pager position. Every setter rebuilds all dots from the
 * stored count, current index, drawables and gap. Until setParameters runs, both drawables are
 * resource 0, so the dots show no image.
 */
package com.zenlanor.cma.clauncher.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One dot per page; the current page's dot shows the current drawable, the others the other one.
 */
public class ScreenNumView extends LinearLayout {
    private int mCount;
    private int mCurrent;
    private int mOtherDrawable;
    private int mCurrentDrawable;
    private int mGap;

    public ScreenNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void initScreen(int count, int current) {
        mCount = count;
        mCurrent = current;
        refresh();
    }

    public void setParameters(int otherDrawable, int currentDrawable, int gap) {
        mOtherDrawable = otherDrawable;
        mCurrentDrawable = currentDrawable;
        mGap = gap;
        refresh();
    }

    public void snapToPage(int page) {
        mCurrent = page;
        refresh();
    }

    private void refresh() {
        // Removing the old dots first keeps the child count equal to mCount after every refresh.
        removeAllViews();
        for (int i = 0; i < mCount; i++) {
            ImageView dot = new ImageView(getContext());
            // A current index outside 0 to count-1 gives every dot the other drawable.
            dot.setImageResource(i == mCurrent ? mCurrentDrawable : mOtherDrawable);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The gap goes only between dots: with 3 dots and gap 8, the left margins are 0, 8 and
            // 8.
            lp.leftMargin = i == 0 ? 0 : mGap;
            addView(dot, lp);
        }
    }
}
