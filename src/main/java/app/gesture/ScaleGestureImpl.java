/*
 * Detects two-finger pinch scaling from a stream of MotionEvents and reports it to a
 * ScaleGestureListener. onTouchEvent runs a small state machine. When a second pointer goes down,
 * a gesture starts unless a pointer lies within the edge slop of the screen; in that case
 * awaitingEdge holds it back until moves carry both pointers clear. While a gesture runs, each
 * move calls updateStateByEvent, which recomputes spans, focus and pressure against the last
 * accepted event. A pointer lifting or a cancel ends the gesture. The span and scale-factor
 * getters compute their values lazily from what updateStateByEvent stores.
 */
package app.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class ScaleGestureImpl implements ScaleGesture {

    private final Context context;
    private final ScaleGestureListener listener;
    /**
     * Edge slop in pixels for this display, read once from ViewConfiguration; a pointer closer
     * than this to a screen edge holds the gesture back.
     */
    private final float edgeSlop;
    /**
     * Right and bottom limits for the edge test: the display size minus edgeSlop, refreshed on
     * every secondary pointer down.
     */
    private float rightEdge;
    private float bottomEdge;
    /**
     * True from a successful onScaleBegin until the pointer-up or cancel that ends the gesture; it
     * selects which switch in onTouchEvent runs.
     */
    private boolean inProgress;
    /**
     * Both are copies made with MotionEvent.obtain and owned by this object, and each is recycled
     * before it is replaced or dropped. previousEvent is the last accepted event, which spans and
     * timeDelta are measured against.
     */
    private MotionEvent previousEvent;
    private MotionEvent currentEvent;
    private float focusX, focusY;
    private long timeDelta;
    /**
     * scaleFactor, currSpan and prevSpan hold -1 until their getter computes them; a span is a
     * square root and never negative, so -1 cannot clash with a real span.
     */
    private float scaleFactor;
    /**
     * Sum of the first two pointers' pressures in the current and previous events, compared in
     * onTouchEvent to skip moves where the pressure drops sharply.
     */
    private float currPressure;
    private float prevPressure;
    private float currSpan;
    private float prevSpan;
    /**
     * Vector from pointer 0 to pointer 1 in the current event (spanX, spanY) and in the previous
     * event; all four are zero when only one pointer is down.
     */
    private float spanX;
    private float spanY;
    private float prevSpanX;
    private float prevSpanY;
    /**
     * Set when two pointers are down but at least one lies within the edge slop, so the gesture
     * waits for them to move clear.
     */
    private boolean awaitingEdge;

    public ScaleGestureImpl(Context ctx, ScaleGestureListener listener) {
        ViewConfiguration viewConfig = ViewConfiguration.get(ctx);
        context = ctx;
        this.listener = listener;
        edgeSlop = viewConfig.getScaledEdgeSlop();
    }

    // Converts the pointer's x position to raw screen coordinates.
    private static float adjustedX(MotionEvent motionEvent, int i) {
        return motionEvent.getX(i) + (motionEvent.getRawX() - motionEvent.getX());
    }

    // Converts the pointer's y position to raw screen coordinates.
    private static float adjustedY(MotionEvent motionEvent, int i) {
        return motionEvent.getY(i) + (motionEvent.getRawY() - motionEvent.getY());
    }

    /**
     * Recycles both stored events and clears both state flags, so the next POINTER_DOWN starts
     * from nothing.
     */
    private void resetTouchHistory() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        awaitingEdge = false;
        inProgress = false;
    }

    /**
     * Stores a copy of the event and recomputes spans, focus, pressure and timeDelta against
     * previousEvent, which must already be non-null.
     */
    private void updateStateByEvent(MotionEvent motionEvent) {
        boolean multiTouch = motionEvent.getPointerCount() > 1;
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(motionEvent);
        // Marks the lazily computed values stale so the getters rebuild them from the new spans.
        prevSpan = currSpan = scaleFactor = -1;
        float x = previousEvent.getX(0);
        float y = previousEvent.getY(0);
        float x2 = motionEvent.getX(0);
        float y2 = motionEvent.getY(0);
        float currPointerPressure = 0;
        float deltaX = 0;
        float deltaY = 0;
        float prevPointerPressure = 0;
        // Both branches test the same flag, so with one pointer deltaX and deltaY stay 0 and the
        // focus falls on pointer 0.
        if (multiTouch) {
            deltaX = previousEvent.getX(1) - x;
            prevSpanY = previousEvent.getY(1) - y;
            prevSpanX = deltaX;
            prevPointerPressure = previousEvent.getPressure(1);
        } else {
            prevSpanY = 0;
            prevSpanX = 0;
        }
        if (multiTouch) {
            deltaX = motionEvent.getX(1) - x2;
            deltaY = motionEvent.getY(1) - y2;
            spanY = deltaY;
            spanX = deltaX;
            currPointerPressure = motionEvent.getPressure(1);
        } else {
            spanY = 0;
            spanX = 0;
        }
        // Focus is the midpoint of the two pointers: pointer 0 at (100, 200) and pointer 1 at
        // (300, 400) give deltas (200, 200) and a focus of (200, 300).
        focusX = x2 + (0.5f * deltaX);
        focusY = y2 + (0.5f * deltaY);
        // Milliseconds since previousEvent; it is 0 when both are the same event, as on
        // POINTER_DOWN.
        timeDelta = motionEvent.getEventTime() - previousEvent.getEventTime();
        currPressure = currPointerPressure + motionEvent.getPressure(0);
        prevPressure = previousEvent.getPressure(0) + prevPointerPressure;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        boolean multiTouch = motionEvent.getPointerCount() > 1;
        try {
            // Until a gesture begins, only a secondary pointer going down can start one, and moves
            // matter only while waiting on an edge.
            if (!inProgress) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        // Re-runs the edge test on every move and begins the gesture once neither
                        // pointer is near an edge. previousEvent is not updated here, so the first
                        // scale step is measured against the POINTER_DOWN event.
                        if (awaitingEdge) {
                            float slop = edgeSlop;
                            float rightBounds = rightEdge;
                            float bottomBounds = bottomEdge;
                            float x = motionEvent.getRawX();
                            float y = motionEvent.getRawY();
                            // Edge test example: a width of 1080 and a slop of 24 give a rightEdge
                            // of 1056, so a pointer at raw x 1060 or at raw x 10 counts as near an
                            // edge.
                            boolean firstPointerNearEdge = x < slop || y < slop || x > rightBounds || y > bottomBounds;
                            boolean secondPointerNearEdge = multiTouch && (adjustedX(motionEvent, 1) < slop || adjustedY(motionEvent, 1) < slop || adjustedX(motionEvent, 1) > rightBounds || adjustedY(motionEvent, 1) > bottomBounds);
                            // Same focus rules as on POINTER_DOWN: the focus is (-1, -1) when both
                            // pointers are near an edge, otherwise it is the pointer that is
                            // clear.
                            if (firstPointerNearEdge && secondPointerNearEdge) {
                                focusX = -1;
                                focusY = -1;
                            } else if (firstPointerNearEdge && multiTouch) {
                                focusX = motionEvent.getX(1);
                                focusY = motionEvent.getY(1);
                            } else if (secondPointerNearEdge) {
                                focusX = motionEvent.getX(0);
                                focusY = motionEvent.getY(0);
                            } else {
                                awaitingEdge = false;
                                // A false return leaves both inProgress and awaitingEdge false, so
                                // this gesture is dropped until another pointer goes down.
                                inProgress = listener.onScaleBegin(this);
                            }
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Edge limits come from the current display size on every POINTER_DOWN.
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        rightEdge = displayMetrics.widthPixels - edgeSlop;
                        bottomEdge = displayMetrics.heightPixels - edgeSlop;
                        // History is cleared first and this event is then copied as previousEvent,
                        // so updateStateByEvent measures the event against itself. The previous
                        // and current spans match, which gives a scale factor of 1 for a nonzero
                        // span, and timeDelta is 0.
                        resetTouchHistory();
                        previousEvent = MotionEvent.obtain(motionEvent);
                        timeDelta = 0;

                        updateStateByEvent(motionEvent);

                        float edgeSlop = this.edgeSlop;
                        float rightEdge = this.rightEdge;
                        float bottomEdge = this.bottomEdge;
                        float rawX = motionEvent.getRawX();
                        float rawY = motionEvent.getRawY();

                        boolean firstPointerNearEdge;
                        boolean secondPointerNearEdge = false;

                        // The second pointer is converted to raw coordinates before the test,
                        // because getRawX and getRawY report pointer 0 only.
                        if (multiTouch) {
                            float adjustedX = adjustedX(motionEvent, 1);
                            float adjustedY = adjustedY(motionEvent, 1);
                            secondPointerNearEdge = (adjustedX < edgeSlop
                                    || adjustedY < edgeSlop
                                    || adjustedX > rightEdge
                                    || adjustedY > bottomEdge);
                        }

                        if (rawX < edgeSlop
                                || rawY < edgeSlop
                                || rawX > rightEdge
                                || rawY > bottomEdge) {
                            firstPointerNearEdge = true;
                        } else {
                            firstPointerNearEdge = false;
                        }

                        // A gesture begins only if neither pointer is near an edge. Otherwise the
                        // focus moves to the pointer away from the edge, inProgress stays false and
                        // the gesture waits for the pointers to leave the edge.
                        if (firstPointerNearEdge && secondPointerNearEdge) {
                            focusX = -1;
                            focusY = -1;
                            awaitingEdge = true;
                        } else if (firstPointerNearEdge && multiTouch) {
                            focusX = motionEvent.getX(1);
                            focusY = motionEvent.getY(1);
                            awaitingEdge = true;
                        } else if (secondPointerNearEdge) {
                            focusX = motionEvent.getX(0);
                            focusY = motionEvent.getY(0);
                            awaitingEdge = true;
                        } else {
                            // The listener's answer decides whether the gesture actually starts.
                            inProgress = listener.onScaleBegin(this);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (awaitingEdge) {
                            // Bits 8 to 15 of the action hold the index of the pointer going up;
                            // action 0x0106 gives index 1.
                            int pointerAwayIndex = (action & 0xff00) >> 8;
                            // Focus on the pointer that stays down.
                            int remainingIndex = pointerAwayIndex == 0 ? 1 : 0;
                            // Pointer 1 is read only when a second pointer exists.
                            if (remainingIndex == 0 || multiTouch) {
                                focusX = motionEvent.getX(remainingIndex);
                                focusY = motionEvent.getY(remainingIndex);
                            }
                        }
                        break;

                }

            } else {
                // Once a gesture runs, only moves, a pointer lifting and a cancel are handled; any
                // other action leaves the state unchanged.
                switch (action & MotionEvent.ACTION_MASK) {
                    case (MotionEvent.ACTION_MOVE):
                        updateStateByEvent(motionEvent);
                        boolean update = false;
                        // Moves whose summed pressure falls to 67% or less of the previous event's
                        // are skipped: prevPressure 1.0 and currPressure 0.6 give 0.6, which is
                        // under 0.67. Short-circuit evaluation means onScale is not called in that
                        // case.
                        if (currPressure / prevPressure > .67f && listener.onScale(this)) {
                            update = true;
                        }

                        // previousEvent advances only when onScale returns true, so a declined
                        // step is measured again from the same earlier event and the changes add
                        // up.
                        if (update) {
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(motionEvent);
                        }

                        break;
                    case (MotionEvent.ACTION_POINTER_UP):
                        // Lifting either pointer ends the gesture. State is updated one last time
                        // so onScaleEnd sees the final spans and focus, and then everything is
                        // reset.
                        updateStateByEvent(motionEvent);

                        int pointerAwayIndex = (motionEvent.getAction() & 0xff00) >> 8;
                        // Focus on the pointer that stays down.
                        int remainingIndex = pointerAwayIndex == 0 ? 1 : 0;
                        if (remainingIndex == 0 || multiTouch) {
                            focusX = motionEvent.getX(remainingIndex);
                            focusY = motionEvent.getY(remainingIndex);
                        }
                        if (!awaitingEdge) {
                            listener.onScaleEnd(this);
                        }
                        resetTouchHistory();
                        break;
                    case (MotionEvent.ACTION_CANCEL):
                        if (!awaitingEdge) {
                            listener.onScaleEnd(this);
                        }
                        resetTouchHistory();
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the method still returns true, reporting
            // every event as consumed.
            Log.e("Sampleapp.ScaleGestureDetector", "There was an error in onTouchEvent.");
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public float getFocusY() {
        return focusY;
    }

    @Override
    public float getScaleFactor() {
        // Ratio of the current span to the previous span, computed on first use: spans of 150 and
        // 100 give 1.5. A zero previous span yields Infinity or NaN from float division, not an
        // exception.
        if (scaleFactor == -1) {
            scaleFactor = getCurrSpan() / getPrevSpan();
        }
        return scaleFactor;
    }

    @Override
    public float getFocusX() {
        return focusX;
    }

    @Override
    public long getEventTimeDelta() {
        return timeDelta;
    }

    public float getCurrSpan() {
        if (currSpan == -1) {
            // Length of the pointer-to-pointer vector: spanX 60 and spanY 80 give 100.
            currSpan = (float) Math.sqrt(spanX * spanX + spanY * spanY);
        }
        return currSpan;
    }

    public float getPrevSpan() {
        if (prevSpan == -1) {
            // Same length formula, applied to the previous event's vector.
            prevSpan = (float) Math.sqrt(prevSpanX * prevSpanX + prevSpanY * prevSpanY);
        }
        return prevSpan;
    }

}
