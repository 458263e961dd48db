/*
 * A RelativeLayout that caps its height at the chat_grid_maxheight dimension. It does this by
 * replacing the incoming height spec with an AT_MOST limit of that size.
 */
package com.altadex.bantz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.altadex.bantz.R;

public class MaxRelativeLayout extends RelativeLayout {

    int maxHeight;

    public MaxRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = (int) context.getResources().getDimension(R.dimen.chat_grid_maxheight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height the parent imposes is discarded, so the layout may be shorter than the cap
        // but never taller.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
