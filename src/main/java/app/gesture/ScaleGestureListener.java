/*
 * Receives begin, per-move and end callbacks from a scale detector; the boolean returns accept or
 * decline the step.
 */
package app.gesture;

public interface ScaleGestureListener {

    boolean onScaleBegin(ScaleGesture d);

    void onScaleEnd(ScaleGesture d);

    boolean onScale(ScaleGesture d);
}
