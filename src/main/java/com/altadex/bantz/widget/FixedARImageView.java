/*
 * An ImageView whose height is always its measured width times a ratio, and which can draw a
 * progress bar across its bottom edge. setProgress clamps the value to 0..100 and redraws only
 * when it changes. onDraw then paints a 5dp background strip over the image and fills it, inside a
 * 1dp frame, in proportion to the progress.
 */
package com.altadex.bantz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.altadex.bantz.R;

public class FixedARImageView extends ImageView {

    float fscale;
    Paint paint = new Paint();
    int mProgress = 0;
    int mColorProgress;
    int mColorBack;
    float progressHeight;
    float frameWidth;

    public FixedARImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fscale = 1;
        mColorBack = ContextCompat.getColor(context, R.color.fragmentBackground);
        mColorProgress = ContextCompat.getColor(context, R.color.colorPrimary);
        progressHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        frameWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    /**
     * Does not request layout, so a new ratio only takes effect at the next measure pass.
     */
    public void setAspectRatio(float scale) {
        fscale = scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec and both modes are ignored. Width 400 with fscale 0.5 measures 400x200.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * fscale);
        setMeasuredDimension(width, height);
    }

    public void setProgress(int progress) {
        if (progress < 0)
            progress = 0;
        if (progress > 100)
            progress = 100;
        if (mProgress != progress) {
            mProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 0 nothing extra is drawn, so the bar is hidden.
        if (mProgress > 0) {
            float w = getWidth();
            float h = getHeight();
            float top = h - progressHeight;
            // The filled width spans the space inside both side frames. At width 200px, frame 2px
            // and progress 50, (200-4)*50/100 = 98px.
            float progress = (w - 2 * frameWidth) * mProgress / 100;
            paint.setColor(mColorBack);
            canvas.drawRect(0, top, w, h, paint);
            paint.setColor(mColorProgress);
            canvas.drawRect(frameWidth, top + frameWidth, frameWidth + progress, h - frameWidth, paint);
        }
    }
}
