/*
 * A layout that composes a background bitmap with sticker images, each shown as a ChildView child
 * that the user can drag, pinch-scale, rotate, or remove with a double tap after confirming.
 * addEmoji records an EmojiHolder and starts a Glide load; the holder's target adds the ChildView
 * when the bitmap arrives, or drops the holder on failure, and reports either result to the
 * EmojiListener. onTouchEvent runs its own drag logic and then feeds the gesture, rotation and
 * scale detectors, all of which act on selectedView. saveState and restoreInstanceState round-trip
 * each sticker's transform through parallel Bundle arrays. While saving is set, onDraw stamps the
 * app URL as a watermark in the bottom-right corner.
 */
package com.altadex.bantz.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.util.RotationGestureDetector;

import java.util.ArrayList;

public class PhotoEditor extends RelativeLayout {

    /**
     * The sticker that scale, rotate and drag act on. It is chosen on finger-down and cleared on
     * ACTION_UP or ACTION_CANCEL.
     */
    ChildView selectedView = null;
    Paint mainPaint = new Paint();
    boolean saving = false;
    boolean mFrameEnabled = true;
    ArrayList<EmojiHolder> emojis = new ArrayList<>();
    EmojiListener emojiListener;
    Bitmap bitmapBck;
    View touchView = null;
    /**
     * Start point of the current drag. It is reset once the drag threshold is passed.
     */
    float touchX;
    float touchY;
    float dX;
    float dY;
    int childX;
    int childY;
    /**
     * The touched child's translation at finger-down; each move sets the translation to this plus
     * the finger's offset.
     */
    float xofs;
    float yofs;
    /**
     * Set once a second finger or a scale gesture appears, which stops single-finger dragging
     * until the gesture ends.
     */
    boolean mScaleStarted = false;
    boolean mMoveStarted = false;
    String watermarkText;
    float[] watermarkSize;
    Typeface watermarkFont;
    RectF rWaterMark;
    ScaleGestureDetector mScaleDetector;
    RotationGestureDetector mRotationDetector;
    GestureDetector mGestureDetector;
    /**
     * Drag threshold in pixels: 5dp, but never below 10px.
     */
    int touchOffs;

    private final static String TAG_TRANSLATEX = "translatex";
    private final static String TAG_TRANSLATEY = "translatey";
    private final static String TAG_SCALE = "scale";
    private final static String TAG_ROTATE = "rotate";
    private final static String TAG_OBJECTID = "objectid";

    public PhotoEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        watermarkText = getResources().getString(R.string.app_url);
        // One width slot per character, filled by getTextWidths when the watermark is drawn.
        watermarkSize = new float[watermarkText.length()];
        watermarkFont = Typeface.createFromAsset(getResources().getAssets()
                ,"fonts/opensans.ttf");
        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setFilterBitmap(true);
        mainPaint.setTypeface(watermarkFont);
        rWaterMark = new RectF();
        touchOffs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // On a density-1 screen 5dp is 5px, which this raises to 10.
        if (touchOffs < 10) touchOffs = 10;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            float initialScale = 0;
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false when nothing is selected makes the detector ignore the gesture.
                if (selectedView != null) {
                    initialScale = selectedView.getScaleX();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (selectedView != null) {
                    // Multiplying by the start scale gives an absolute scale, limited to 0.25..4.
                    // A start scale of 1.5 with fingers spread to twice their span gives 3.0.
                    float toScale = initialScale * detector.getScaleFactor();
                    if (toScale < 0.25f) toScale = 0.25f;
                    if (toScale > 4f) toScale = 4f;
                    scale(toScale);
                }
              // Returning false keeps the detector's reference span at the gesture start, so
              // getScaleFactor stays cumulative rather than per-event.
              return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
        mRotationDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            float initialRotation = 0;
            @Override
            public void OnRotationBegin(RotationGestureDetector rotationDetector) {
                if (selectedView != null) {
                    initialRotation = selectedView.getRotation();
                }
            }

            @Override
            public void OnRotation(RotationGestureDetector rotationDetector) {
                if (selectedView != null) {
                    // Sets an absolute rotation from the value captured at gesture start, minus
                    // the detector's angle.
                    rotate(initialRotation - rotationDetector.getAngle());
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Deletes the topmost child under the tap once the user confirms; tapping empty
                // space passes null, which delete ignores.
                int x = (int) e.getX();
                int y = (int) e.getY();
                View childView = childrenAt(x, y);
                delete(childView);
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
    }

    public void setSaving(boolean value) {
        saving = value;
    }

    public void setEmojiListener(EmojiListener listener) {
        emojiListener = listener;
    }

    public int getEmojiCount() {
        return emojis.size();
    }

    /**
     * A null translate centres the sticker.
     */
    public void addEmoji(final Emoji emoji, final float scale, final float rotate, final float[] translate) {
        // The holder joins emojis before the image loads, so getEmojiCount includes pending loads.
        // The ChildView is only created later, in emojiTarget.
        final EmojiHolder emojiHolder = new EmojiHolder();
        emojiHolder.objectID = emoji.getObjectId();
        emojiHolder.scale = scale;
        emojiHolder.rotate = rotate;
        emojiHolder.translate = translate;
        emojis.add(emojiHolder);
        Glide.with(getContext())
                .load(emoji.getImage().getUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(emojiHolder.emojiTarget);
    }

    public void setBitmapBck(Bitmap b) {
        bitmapBck = b;
        invalidate();
    }

    /**
     * Scans from the last child down, so the child drawn on top wins where stickers overlap.
     * getHitRect includes each child's translation, scale and rotation as an axis-aligned box.
     */
    private View childrenAt(int x, int y) {
        View childView = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childAt = getChildAt(i);
            Rect _bounds = new Rect();
            childAt.getHitRect(_bounds);
            if (_bounds.contains(x, y)) {
                childView = childAt;
                break;
            }
        }
        return childView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        int x;
        int y;
        switch (event.getActionMasked()) {
            // A new gesture resets both flags and records the start point. The event is only
            // claimed for the drag when a child is under the finger.
            case MotionEvent.ACTION_DOWN: {
                x = (int) event.getX();
                y = (int) event.getY();
                mScaleStarted = false;
                mMoveStarted = false;
                touchView = null;
                touchX = x;
                touchY = y;
                result = false;
                View childView = childrenAt(x, y);
                if (childView != null) {
                    touchView = childView;
                    // Keeps a selection made earlier in the same gesture; ACTION_UP or
                    // ACTION_CANCEL clears it.
                    if (selectedView == null) selectedView = (ChildView) childView;
                    // The drag adds the finger's offset to these translations, so the sticker does
                    // not jump to the finger.
                    xofs = childView.getTranslationX();
                    yofs = childView.getTranslationY();
                    result = true;
                    invalidateAll();
                }
            } break;
            // A second finger selects the child under it if the first finger missed. It also marks
            // scaling as started, which freezes the one-finger drag.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                x = (int) MotionEventCompat.getX(event, pointerIndex);
                y = (int) MotionEventCompat.getY(event, pointerIndex);
                if (selectedView == null) {
                    View childView = childrenAt(x, y);
                    if (childView != null) {
                        selectedView = (ChildView) childView;
                    }
                }
                if (!mScaleStarted) {
                    mScaleStarted = true;
                }
            } break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                selectedView = null;
                mScaleStarted = false;
                touchView = null;
            } break;
            case MotionEvent.ACTION_MOVE: {
                // Also covers a scale gesture the detector recognised before any pointer-down was
                // seen here.
                if (!mScaleStarted && mScaleDetector.isInProgress()) {
                    mScaleStarted = true;
                }
                if ((touchView != null) && !mScaleStarted) {
                    dX = (event.getX() - touchX);
                    dY = (event.getY() - touchY);
                    if (!mMoveStarted) {
                        // Movement starts only once the finger passes the touch slop
                        if ((Math.abs(dX) > touchOffs) || (Math.abs(dY) > touchOffs)) {
                            mMoveStarted = true;
                            // The origin is reset on crossing the threshold, so a finger that
                            // travelled 12px with a 10px threshold starts the drag from that point
                            // instead of jumping 12px.
                            touchX = event.getX();
                            touchY = event.getY();
                        }
                        // Returns before the detectors see this event, while the threshold has not
                        // yet been crossed.
                        return result;
                    }
                    if (selectedView != null) {
                        selectedView.setTranslationX(xofs + dX);
                        selectedView.setTranslationY(yofs + dY);
                    }
                }
            } break;
        }

        // Every other event reaches all three detectors, including the final UP, after the
        // selection has already been cleared.
        result |= mGestureDetector.onTouchEvent(event);
        result |= mRotationDetector.onTouchEvent(event);
        result |= mScaleDetector.onTouchEvent(event);

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapBck != null) {
            // Drawn unscaled from the top-left corner.
            canvas.drawBitmap(bitmapBck, 0, 0, null);
        }
        if (saving) {
            // Integer division: width 1080 gives text size 54. The text's right end then sits one
            // text size from the right edge, and its baseline one text size above the bottom.
            float textSize = getWidth()/20;
            mainPaint.setTextSize(textSize);
            mainPaint.setColor(Color.WHITE);
            mainPaint.getTextWidths(watermarkText, watermarkSize);
            float ofs = 0;
            for (int i=0; i<watermarkSize.length; i++)
                ofs += watermarkSize[i];
            ofs += textSize;
            canvas.drawText(getResources().getString(R.string.app_url), getWidth() - ofs, getHeight() - textSize, mainPaint);
        }
    }

    /**
     * Both rotate overloads set an absolute angle on the selected sticker and do nothing without a
     * selection.
     */
    public void rotate(int angle) {
        if (selectedView != null) {
            selectedView.setRotation(angle);
        }
    }

    /**
     * Scales both axes equally, keeping the sticker's proportions.
     */
    public void scale(float scale) {
        if (selectedView != null) {
            selectedView.setScaleX(scale);
            selectedView.setScaleY(scale);
        }
    }

    public void rotate(float angle) {
        if (selectedView != null) {
            selectedView.setRotation(angle);
        }
    }

    public void delete(final View childView) {
        if (childView != null) {
            View dialoglayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_remove, null);
            final ImageView ivEmoji = (ImageView) dialoglayout.findViewById(R.id.ivEmoji);
            // The preview uses selectedView's bitmap. For a double tap this is the tapped child,
            // because the second ACTION_DOWN selects it before the gesture detector fires.
            ivEmoji.setImageBitmap(selectedView.bitmap);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(dialoglayout)
                    .setPositiveButton(R.string.dialog_button_remove, new DialogInterface.OnClickListener() {
                        // Removal happens only on confirm. The holder is found by view identity,
                        // and both the holder and the view are removed.
                        public void onClick(DialogInterface dialog, int id) {
                            for (int i = 0; i < emojis.size(); i++) {
                                EmojiHolder h = emojis.get(i);
                                if (h.childView == childView) {
                                    emojis.remove(i);
                                    removeView(childView);
                                    break;
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, null);
            builder.show();
        }
    }

    /**
     * Holders still loading have no view yet and are skipped.
     */
    private void invalidateAll() {
        int l = emojis.size();
        for (int i = 0; i < l; i++) {
            final EmojiHolder emojiHolder = emojis.get(i);
            final View v = emojiHolder.childView;
            if (v != null) v.invalidate();
        }
    }

    /**
     * Writes nothing when there are no stickers. Arrays are indexed by holder position; a holder
     * still loading leaves zero transforms and a null ID, which restore skips. With three holders
     * where the second is pending, objectid is [a, null, c].
     */
    public void saveState(Bundle bundle) {
        int l = emojis.size();
        if (l != 0) {
            float[] scale = new float[l];
            float[] angle = new float[l];
            float[] translateX = new float[l];
            float[] translateY = new float[l];
            String[] objectid = new String[l];
            for (int i = 0; i < l; i++) {
                EmojiHolder eh = emojis.get(i);
                if (eh.childView != null) {
                    scale[i] = eh.childView.getScaleX();
                    angle[i] = eh.childView.getRotation();
                    translateX[i] = eh.childView.getTranslationX();
                    translateY[i] = eh.childView.getTranslationY();
                    objectid[i] = eh.objectID;
                }
            }
            bundle.putFloatArray(TAG_SCALE, scale);
            bundle.putFloatArray(TAG_ROTATE, angle);
            bundle.putStringArray(TAG_OBJECTID, objectid);
            bundle.putFloatArray(TAG_TRANSLATEX, translateX);
            bundle.putFloatArray(TAG_TRANSLATEY, translateY);
        }
    }

    /**
     * Each saved sticker is re-added through addEmoji with its saved transform, so it reloads
     * through Glide and is placed at the saved translation instead of centred.
     */
    public void restoreInstanceState(Bundle state) {
        if (state != null) {
            final DataController dataController = DataController.getInstance(getContext());
            final String[] objectID = state.getStringArray(TAG_OBJECTID);
            final float[] scale = state.getFloatArray(TAG_SCALE);
            final float[] rotate = state.getFloatArray(TAG_ROTATE);
            final float[] translateX = state.getFloatArray(TAG_TRANSLATEX);
            final float[] translateY = state.getFloatArray(TAG_TRANSLATEY);
            if (objectID != null)
                for (int i = 0; i < objectID.length;i++)
                    if (!TextUtils.isEmpty(objectID[i]))
                        addEmoji(dataController.getEmoji(objectID[i]), scale[i], rotate[i], new float[]{translateX[i], translateY[i]});
        }
    }

    /**
     * Per-sticker record: the Emoji's object ID and the transform to apply once its bitmap loads.
     * childView stays null until then.
     */
    class EmojiHolder {
        ChildView childView;
        String objectID;
        float scale, rotate;
        float[] translate;

        SimpleTarget emojiTarget = new SimpleTarget<GlideBitmapDrawable>() {

            @Override
            public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                Bitmap bitmap = resource.getBitmap();
                // The target is dropped once a result arrives. The listener is told before the
                // child view is added.
                EmojiHolder.this.emojiTarget = null;
                if (emojiListener != null) {
                    emojiListener.onEmojiAddResult(bitmap != null);
                }
                if (bitmap != null) {
                    childView = new ChildView(getContext());
                    // The child is sized to the bitmap's pixels and centred unless restored. A
                    // parent 1080 wide with a 200px bitmap gives translationX 440.
                    addView(childView, new LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    childView.bitmap = bitmap;
                    // getWidth and getHeight are read when the bitmap arrives, not when addEmoji
                    // was called.
                    childView.setTranslationX(translate != null ? translate[0] : (getWidth()-bitmap.getWidth())/2);
                    childView.setTranslationY(translate != null ? translate[1] : (getHeight()-bitmap.getHeight())/2);
                    childView.setScaleX(scale);
                    childView.setScaleY(scale);
                    childView.setRotation(rotate);
                    childView.requestLayout();
                    childView.invalidate();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                EmojiHolder.this.emojiTarget = null;
                if (emojiListener != null) {
                    emojiListener.onEmojiAddResult(false);
                }
                // Removing the failed holder keeps it out of getEmojiCount and out of saved state.
                emojis.remove(EmojiHolder.this);
            }
        };
    }

    /**
     * Draws its bitmap stretched to its own bounds; position, scale and rotation come from its
     * view transform properties.
     */
    class ChildView extends View
    {
        Bitmap bitmap;
        Rect rect = new Rect();
        Paint paint = new Paint();

        public ChildView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap != null) {
                rect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
    }

    /**
     * Called once per load with whether a bitmap arrived, including loads started by
     * restoreInstanceState.
     */
    public interface EmojiListener {
        void onEmojiAddResult(boolean added);
    }

}
