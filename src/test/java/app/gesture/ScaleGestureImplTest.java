/*
 * Drives the scale detector from DetectorProvider with synthetic MotionEvents and logs each
 * listener call with the focus, scale factor and time delta it saw. Two fields let a test make
 * onScaleBegin or onScale return false. The cases cover a two-finger pinch, a single finger,
 * pointers near the screen edge, a view offset from the screen origin, a refused begin, an
 * unconsumed scale and a drop in pressure.
 */
package app.gesture;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleGestureImplTest {
    // Screen 320x470 px, edge slop 12 px: pointers stay inside.
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned by the listener: false refuses a gesture at begin or leaves a scale step
     * unconsumed.
     */
    private boolean beginResult = true, scaleResult = true;

    private ScaleGesture detector() {
        return DetectorProvider.getInstance().newScaleGesture(RuntimeEnvironment.getApplication(),
                new ScaleGestureListener() {
                    public boolean onScaleBegin(ScaleGesture d) { calls.add("begin " + d.getFocusX() + "," + d.getFocusY()); return beginResult; }
                    public void onScaleEnd(ScaleGesture d) { calls.add("end"); }
                    public boolean onScale(ScaleGesture d) {
                        calls.add("scale " + d.getScaleFactor() + " " + d.getFocusX() + " " + d.getEventTimeDelta());
                        return scaleResult;
                    }
                });
    }

    /** Pointers given as x,y pairs, all with the given pressure. */
    private static MotionEvent ev(long time, int action, float pressure, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = pressure;
        }
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Puts pointer index 1 in the index bits, shifted by 8, so the action marks the second finger
     * going down or up.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << 8);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << 8);

    @Test
    public void twoFingerPinchReportsBeginScaleEnd() {
        ScaleGesture d = detector();
        d.onTouchEvent(ev(0, MotionEvent.ACTION_DOWN, 1, 100, 200));
        d.onTouchEvent(ev(10, POINTER_1_DOWN, 1, 100, 200, 200, 200));
        d.onTouchEvent(ev(20, MotionEvent.ACTION_MOVE, 1, 50, 200, 250, 200));
        d.onTouchEvent(ev(30, MotionEvent.ACTION_MOVE, 1, 25, 200, 275, 200));
        d.onTouchEvent(ev(40, POINTER_1_UP, 1, 25, 200, 275, 200));
        // Trace: the span grows from 100 to 200 and then to 250, giving factors 2.0 and 1.25
        // against each previous step. The focus stays centred at 150, and each event comes 10 ms
        // after the last.
        assertEquals(List.of("begin 150.0,200.0", "scale 2.0 150.0 10", "scale 1.25 150.0 10", "end"), calls);
        assertEquals(25f, d.getFocusX(), 0f); // focus on the pointer that stays down
    }

    @Test
    public void oneFingerMoveIsNoPinch() {
        ScaleGesture d = detector();
        d.onTouchEvent(ev(0, MotionEvent.ACTION_DOWN, 1, 100, 200));
        d.onTouchEvent(ev(10, MotionEvent.ACTION_MOVE, 1, 150, 250));
        d.onTouchEvent(ev(20, MotionEvent.ACTION_MOVE, 1, 200, 300));
        // A lone finger never starts a scale, yet the up event still counts as handled.
        assertTrue(d.onTouchEvent(ev(30, MotionEvent.ACTION_UP, 1, 200, 300)));
        assertEquals(List.of(), calls);
    }

    @Test
    public void pointerNearEdgeWaitsUntilItLeavesAndRefusedBeginStartsNothing() {
        ScaleGesture d = detector();
        // Pointer 0 at x 5 lies within the 12 px edge slop, so no gesture starts yet.
        d.onTouchEvent(ev(0, POINTER_1_DOWN, 1, 5, 200, 200, 200));
        assertEquals(200f, d.getFocusX(), 0f); // focus moved to the pointer away from the edge
        d.onTouchEvent(ev(10, MotionEvent.ACTION_MOVE, 1, 5, 200, 250, 200));
        assertEquals(List.of(), calls);
        // With both pointers clear of the edge, begin fires on this move.
        d.onTouchEvent(ev(20, MotionEvent.ACTION_MOVE, 1, 50, 200, 250, 200));
        assertTrue(calls.size() == 1 && calls.get(0).startsWith("begin"));

        calls.clear();
        beginResult = false;
        // A fresh detector; with begin refused, the move after it reports nothing beyond the begin
        // call.
        d = detector();
        d.onTouchEvent(ev(30, POINTER_1_DOWN, 1, 100, 200, 200, 200));
        d.onTouchEvent(ev(40, MotionEvent.ACTION_MOVE, 1, 50, 200, 250, 200));
        assertEquals(List.of("begin 150.0,200.0"), calls);
    }

    /** In a view placed 200 px down, the second pointer is judged at its screen place: here the bottom edge. */
    @Test
    public void edgeIsJudgedOnTheScreenForAViewAwayFromTheOrigin() {
        ScaleGesture d = detector();
        // Pointer 1 at screen y 460 is within 12 px of the 470 px bottom; after the -200 shift its
        // view y is 260, where it would look clear of the edge.
        MotionEvent down = ev(0, POINTER_1_DOWN, 1, 100, 300, 200, 460);
        down.offsetLocation(0, -200);
        d.onTouchEvent(down);
        assertEquals(List.of(), calls);
        // 100 is pointer 0's view y, 300 minus the 200 offset.
        assertEquals(100f, d.getFocusY(), 0f); // focus on pointer 0, away from the edge
    }

    @Test
    public void unconsumedScaleKeepsBaselineAndPressureDropIsSkipped() {
        // Because onScale returns false, the first span stays the baseline: 100 to 200 gives 2.0,
        // then 100 to 250 gives 2.5 with a 20 ms delta from that same baseline.
        scaleResult = false;
        ScaleGesture d = detector();
        d.onTouchEvent(ev(0, POINTER_1_DOWN, 1, 100, 200, 200, 200));
        d.onTouchEvent(ev(10, MotionEvent.ACTION_MOVE, 1, 50, 200, 250, 200));
        d.onTouchEvent(ev(20, MotionEvent.ACTION_MOVE, 1, 25, 200, 275, 200));
        // The move at pressure 0.6 is skipped without a scale call, and the cancel then ends the
        // gesture.
        d.onTouchEvent(ev(30, MotionEvent.ACTION_MOVE, 0.6f, 0, 200, 300, 200));
        d.onTouchEvent(ev(40, MotionEvent.ACTION_CANCEL, 1, 0, 200, 300, 200));
        assertEquals(List.of("begin 150.0,200.0", "scale 2.0 150.0 10", "scale 2.5 150.0 20", "end"), calls);
    }
}
