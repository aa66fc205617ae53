package app.graphics;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import app.pool.ObjectPool;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapTilerTest {
    private static final int W = 200, H = 160;
    private final List<Rect[]> draws = new ArrayList<>();
    private final int[] pixels = new int[W * H];
    private int acquired;

    /** Copies pixels in place, as when a bitmap is drawn onto itself; a draw must not read what it writes. */
    private final Canvas canvas = new Canvas() {
        @Override
        public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
            // A draw whose source and target overlap would read pixels it has already overwritten.
            assertFalse("tile overlaps itself", Rect.intersects(src, dst));
            draws.add(new Rect[] {new Rect(src), new Rect(dst)});
            // Each draw reads the state left by earlier draws, so tile order must never read a
            // pixel an earlier tile replaced.
            int[] copy = pixels.clone();
            for (int y = dst.top; y < dst.bottom; y++)
                for (int x = dst.left; x < dst.right; x++)
                    pixels[y * W + x] = copy[(y - dst.top + src.top) * W + x - dst.left + src.left];
        }
    };
    /**
     * Counts how many Rects the pool had to create.
     */
    private final ObjectPool<Rect> pool = new ObjectPool<Rect>() {
        @Override
        protected Rect create() { acquired++; return new Rect(); }
    };

    /** Scrolls bounds so its corner lands at (x, y); every pixel of bounds must arrive moved, in one pass. */
    private void assertScrolled(Rect bounds, int x, int y) {
        // Each pixel holds its own index, so a moved pixel shows where it came from.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i;
        BitmapTiler.drawTiled(null, canvas, null, bounds, x, y, pool);
        int dx = x - bounds.left, dy = y - bounds.top;
        for (int py = 0; py < H; py++)
            for (int px = 0; px < W; px++) {
                // A pixel must hold the value from dx, dy back if that source lies in bounds, else
                // keep its own.
                boolean moved = bounds.contains(px - dx, py - dy);
                assertEquals(px + "," + py, moved ? (py - dy) * W + px - dx : py * W + px, pixels[py * W + px]);
            }
    }

    @Test
    public void overlappingScrollIsDrawnInTilesFromTheFarCorner() {
        assertScrolled(new Rect(10, 10, 110, 90), 40, 20); // shift (30,10) of a 100x80 area
        // Tiles 30 wide and 70 high from the bottom-right (the last one clipped), then the left and top strips.
        assertEquals(new Rect(80, 20, 110, 90), draws.get(0)[0]);
        assertEquals(new Rect(110, 30, 140, 100), draws.get(0)[1]);
        assertEquals(new Rect(50, 20, 80, 90), draws.get(1)[0]);
        assertEquals(new Rect(40, 20, 50, 90), draws.get(2)[0]);
        assertEquals(new Rect(10, 10, 40, 90), draws.get(3)[0]);
        assertEquals(new Rect(40, 10, 110, 20), draws.get(4)[0]);
        assertEquals(5, draws.size());
        // Five draws needed five Rects at once, none returned early.
        assertEquals(5, acquired);
    }

    @Test
    public void negativeAndTallShiftsAreMirrored() {
        assertScrolled(new Rect(60, 50, 160, 130), 50, 20);  // shift (-10,-30): tiles 90 wide, 30 high
        assertScrolled(new Rect(60, 50, 160, 130), 85, 20);  // shift (25,-30)
        assertScrolled(new Rect(60, 50, 160, 130), 60, 70);  // vertical only
        assertEquals(5, acquired); // every Rect went back to the pool and was reused
    }

    @Test
    public void farShiftDrawsOnceAndNoShiftDrawsNothing() {
        Rect bounds = new Rect(10, 10, 60, 40);
        // A zero shift draws nothing.
        BitmapTiler.drawTiled(null, canvas, null, bounds, 10, 10, pool);
        assertEquals(0, draws.size());
        // A shift of 60 across a 50-wide area does not overlap, so one whole draw suffices.
        assertScrolled(bounds, 70, 20);
        assertEquals(1, draws.size());
        assertEquals(bounds, draws.get(0)[0]);
        assertEquals(new Rect(70, 20, 120, 50), draws.get(0)[1]);
    }
}
