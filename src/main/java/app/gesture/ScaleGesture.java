/*
 * Declares a pinch-scale detector fed with MotionEvents that exposes its focus point, scale factor
 * and time delta.
 */
package app.gesture;

import android.view.MotionEvent;

public interface ScaleGesture {
    boolean onTouchEvent(MotionEvent event);

    float getFocusY();

    float getScaleFactor();

    float getFocusX();

    long getEventTimeDelta();
}
