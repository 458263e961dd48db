package com.altadex.bantz.util;

import android.view.MotionEvent;

/**
 * Detects a two-finger turn. The angle is in degrees between the line through the two fingers
 * when the second one went down and that line now, positive for a counter-clockwise turn on
 * screen, within -180 to 180.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void OnRotationBegin(RotationGestureDetector rotationDetector);

        void OnRotation(RotationGestureDetector rotationDetector);
    }

    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener listener;
    private int pointerId1 = INVALID_POINTER_ID;
    private int pointerId2 = INVALID_POINTER_ID;
    private float startAngle;
    private float angle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Returns true while a turn is in progress.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A turn starts with the second finger; further fingers are ignored.
                if (pointerId2 == INVALID_POINTER_ID) {
                    int index = event.getActionIndex();
                    pointerId1 = event.getPointerId(index == 0 ? 1 : 0);
                    pointerId2 = event.getPointerId(index);
                    startAngle = lineAngle(event);
                    angle = 0;
                    listener.OnRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerId2 != INVALID_POINTER_ID) {
                    float a = (startAngle - lineAngle(event)) % 360;
                    if (a < -180) a += 360;
                    if (a > 180) a -= 360;
                    angle = a;
                    listener.OnRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(event.getActionIndex());
                if (id == pointerId1 || id == pointerId2) {
                    pointerId1 = INVALID_POINTER_ID;
                    pointerId2 = INVALID_POINTER_ID;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId1 = INVALID_POINTER_ID;
                pointerId2 = INVALID_POINTER_ID;
                break;
        }
        return pointerId2 != INVALID_POINTER_ID;
    }

    /**
     * Angle in degrees of the line from the first finger to the second, in screen coordinates.
     */
    private float lineAngle(MotionEvent event) {
        int i1 = event.findPointerIndex(pointerId1);
        int i2 = event.findPointerIndex(pointerId2);
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
    }
}
