/*
 * An ImageView subclass that only supplies the layout-inflation constructor and adds no behaviour
 * of its own.
 */
package com.altadex.bantz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZoomView extends ImageView {

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
