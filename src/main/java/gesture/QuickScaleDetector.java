/*
 * Extends ScaleGestureDetector to damp quick-scale gestures. It records the Y position of the last
 * two touch events. While quick scaling, it passes the scale factor through only when the scale's
 * direction matches the finger's vertical movement, clamped to 0.8–1.25, and returns 1 otherwise.
 * Ordinary two-finger pinches get the parent's factor unchanged.
 */
package gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class QuickScaleDetector extends ScaleGestureDetector {

    private float lastY;
    private float previousY;

    public QuickScaleDetector(Context context, OnScaleGestureListener listener) {
        super(context, listener);
        // Runs after super() because onTouchEvent is overridden and already updates lastY and
        // previousY.
        sendCancelEvent();
    }

    // Feeds a cancel event so the detector starts from a clean state
    private void sendCancelEvent() {
        long now = System.currentTimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    @Override
    public float getScaleFactor() {
        float scale = super.getScaleFactor();
        if (isQuickScaling()) {
            // Moving down (lastY 310, previousY 300) with scale 1.4 gives min(1.4, 1.25) = 1.25.
            // Scale 0.9 while moving down fails both tests and returns 1.
            if ((lastY > previousY && scale > 1) || (lastY < previousY && scale < 1)) {
                return Math.max(0.8f, Math.min(scale, 1.25f));
            }
            return 1;
        }
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // previousY takes the old lastY before it is overwritten. On ACTION_DOWN both are set to
        // the same Y, so the first move has no stale direction from an earlier gesture.
        previousY = lastY;
        lastY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            previousY = event.getY();
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isQuickScaling() {
        // The gesture counts as quick scaling only when the total span equals its vertical span,
        // that is, when the horizontal component adds nothing.
        return isQuickScaleEnabled() && getCurrentSpan() == getCurrentSpanY();
    }
}
