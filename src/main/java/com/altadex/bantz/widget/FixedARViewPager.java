/*
 * A ViewPager whose height is forced to its available width times a ratio, 0.41 by default. The
 * sizes are passed to the superclass as exact specs, so the pages are measured at that size. For
 * example, width 1000 gives height 410.
 */
package com.altadex.bantz.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FixedARViewPager extends ViewPager {

    float fscale;

    public FixedARViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        fscale = 0.41f;
    }

    public void setAspectRatio(float scale) {
        fscale = scale;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize     = MeasureSpec.getSize( widthMeasureSpec );
        int chosenDimension = (int) (widthSize * fscale);
        int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec( chosenDimension, MeasureSpec.EXACTLY);
        // The layout params are also overwritten, so the params record the forced size as well.
        getLayoutParams().width = widthSize;
        getLayoutParams().height = chosenDimension;
        super.onMeasure(widthSpec, heightSpec);
    }
}
