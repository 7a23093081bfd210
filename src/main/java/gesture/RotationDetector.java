/*
 * Turns raw MotionEvents into a two-finger rotation gesture. When a second pointer goes down, it
 * records the start angle. Each move recomputes the angle between pointers 0 and 1 and their
 * midpoint. Once the angle is at least 5 degrees from the start, onRotationBegin is called, and
 * its result decides whether onRotate and onRotationEnd are delivered. prevAngle moves forward
 * only when onRotate returns true, so getRotationDelta keeps growing until the listener consumes
 * it. The gesture stops on down, up or cancel, or when a pointer lifts and leaves one finger.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotationDetector {

    private final RotationListener listener;

    private float prevAngle;
    private float angle;
    private float startAngle;
    private boolean inProgress;
    /**
     * Holds onRotationBegin's result. While false, stopRotation skips onRotationEnd and moves are
     * ignored until the gesture stops.
     */
    private boolean started;
    private float focusX;
    private float focusY;

    public RotationDetector(Context context, RotationListener listener) {
        this.listener = listener;
    }

    private void stopRotation() {
        if (!inProgress) {
            return;
        }
        inProgress = false;
        if (started) {
            listener.onRotationEnd(this);
            started = false;
        }
    }

    private float calculateAngle(MotionEvent event) {
        // Angle in degrees, between -180 and 180, of the line from pointer 0 to pointer 1.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                event.getX(1) - event.getX(0)));
    }

    // Rotation only begins once the fingers have turned at least 5 degrees from the start angle
    private void tryBeginRotation() {
        // Start 10° with angle 13° gives a difference of 3, so nothing begins; at 16° the
        // difference is 6 and rotation begins.
        if (!inProgress && !(Math.abs(startAngle - angle) < 5)) {
            inProgress = true;
            started = listener.onRotationBegin(this);
        }
    }

    public boolean onRotationTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: stopRotation(); break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // The count includes the new pointer, so only a second finger resets the
                    // angles; all three equal means a delta of zero.
                    prevAngle = angle = startAngle = calculateAngle(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting pointer, so 2 means one finger remains.
                if (event.getPointerCount() == 2) {
                    stopRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // After the listener refuses to begin (inProgress true, started false), moves
                    // are skipped until stopRotation resets inProgress.
                    if (!inProgress || started) {
                        angle = calculateAngle(event);
                        focusX = (event.getX(0) + event.getX(1)) * .5f;
                        focusY = (event.getY(0) + event.getY(1)) * .5f;

                        // This local copy captures inProgress before tryBeginRotation. Below the
                        // threshold, and on the move that begins rotation, prevAngle just follows
                        // angle without calling onRotate. Afterwards onRotate runs, and prevAngle
                        // advances only if it returns true.
                        boolean inProgress = this.inProgress;

                        tryBeginRotation();
                        if (!inProgress || shouldContinueRotation()) {
                            prevAngle = angle;
                        }
                    }
                }
                break;
        }
        // Always reports the event as handled, whatever the action.
        return true;
    }

    private boolean shouldContinueRotation() {
        return inProgress && started && listener.onRotate(RotationDetector.this);
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * The change since the last accepted onRotate, or zero right after the start and begin moves.
     */
    public float getRotationDelta() {
        return angle - prevAngle;
    }

    public interface RotationListener {

        boolean onRotationBegin(RotationDetector detector);

        boolean onRotate(RotationDetector detector);

        void onRotationEnd(RotationDetector detector);
    }
}
