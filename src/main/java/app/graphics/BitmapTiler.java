/*
 * Copies a rectangle of a bitmap onto a canvas at a shifted position. When the shift is smaller
 * than the rectangle on both axes, the source and target rectangles overlap. In that case the
 * overlap is copied in tiles no larger than the shift, walked from the corner the shift points
 * toward, and the two leftover strips are drawn afterwards. Otherwise a single drawBitmap call
 * does the copy. Negative shifts are handled by mirroring coordinates with offsetRect, so the
 * tiling only sees non-negative shifts. Scratch Rects come from the caller's Pool and are released
 * at the end.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import app.pool.ObjectPool;
import app.pool.Pool;

public abstract class BitmapTiler {

    /**
     * Static ObjectPool whose create builds plain Rect instances.
     */
    private static ObjectPool rectPool = new ObjectPool() {
        @Override
        protected Rect create() {
            return new Rect();
        }
    };

    /**
     * Draws the dstBounds area of dSrc moved so that its top-left corner lands at (dX, dY).
     * When the moved area overlaps dstBounds, it is drawn piece by piece.
     */
    public static void drawTiled(
              Bitmap dSrc
            , Canvas dst
            , Paint paint
            , Rect dstBounds
            , int dX
            , int dY
            , Pool objectPool) {

        // dX and dY become the shift relative to the top-left corner of dstBounds, and sdX and sdY
        // are their absolute sizes.
        dX = dX - dstBounds.left;
        dY = dY - dstBounds.top;
        int sdX = dX < 0 ? -dX : dX;
        int sdY = dY < 0 ? -dY : dY;
        // A zero shift draws nothing.
        if (sdX == 0 && sdY == 0) return;
        // A shift smaller than the bounds on both axes means the shifted rectangle overlaps the
        // original.
        if (sdX < dstBounds.right - dstBounds.left
                && sdY < dstBounds.bottom - dstBounds.top) {
            Pool.Pooled<Rect> pooledArea = objectPool.acquire();
            Rect area = pooledArea.get();
            // area is dstBounds in mirrored space, where the shift becomes (sdX, sdY) and is never
            // negative.
            offsetRect(dstBounds, area, dX, dY);
            Pool.Pooled<Rect> copy = objectPool.acquire();
            Rect shiftedArea = copy.get();
            shiftedArea.set(area);
            shiftedArea.offset(sdX, sdY);

            Pool.Pooled<Rect> intersection = objectPool.acquire();
            Rect overlap = intersection.get();
            // overlap is the part of the area that overlaps its own shifted copy.
            overlap.setIntersect(area, shiftedArea);

            int tileHeight;
            int tileWidth;
            // Tiles are one shift long along the dominant axis and cover the rest of the other
            // axis, so a tile and its shifted copy never overlap. Example: bounds (0,0,100,100)
            // with shift (30,10) give 30-wide, 90-tall tiles over the overlap (30,10,100,100), in
            // columns 70..100, then 40..70, then 30..40 after clipping.
            if (sdX > sdY) {
                tileHeight = dstBounds.bottom - dstBounds.top - sdY;
                tileWidth = sdX;
            } else {
                tileWidth = dstBounds.right - dstBounds.left - sdX;
                tileHeight = sdY;
            }

            Pool.Pooled<Rect> destScratchCopy = objectPool.acquire();
            Rect destScratch = destScratchCopy.get();
            Pool.Pooled<Rect> tileTargetCopy = objectPool.acquire();
            Rect tileTarget = tileTargetCopy.get();

            // Walk the overlap from its bottom-right corner, one tile at a time.
            boolean lastColumn = false;
            int numCol = 0;
            while (!lastColumn) {
                int right = overlap.right - numCol * tileWidth;
                int left = right - tileWidth;
                // The last column and row are clipped to overlap's edge.
                if (left <= overlap.left) {
                    left = overlap.left;
                    lastColumn = true;
                }
                boolean lastRow = false;
                int numRow = 0;
                while (!lastRow) {
                    int bottom = overlap.bottom - numRow * tileHeight;
                    int top = bottom - tileHeight;
                    if (top <= overlap.top) {
                        top = overlap.top;
                        lastRow = true;
                    }
                    // destScratch is in mirrored space; drawShiftedTile converts it back and
                    // overwrites it with the real source rect, so it is reset on every pass.
                    destScratch.set(left, top, right, bottom);
                    drawShiftedTile(
                            destScratch
                            , tileTarget
                            , dX
                            , dY
                            , dSrc
                            , dst
                            , paint);
                    numRow++;
                }
                numCol++;
            }

            // The strip of area to the left of the overlap, sdX wide in mirrored space, is drawn
            // in one piece: (0,0,30,100) in the example.
            if (sdX > 0) {
                destScratch.set(area.left, area.top, overlap.left, area.bottom);

                drawShiftedTile(
                        destScratch
                        , tileTarget
                        , dX
                        , dY
                        , dSrc
                        , dst
                        , paint);
            }

            if (sdY > 0) {
                // The strip above the overlap, sdY tall and right of the first strip:
                // (30,0,100,10) in the example.
                destScratch.set(overlap.left, area.top, area.right, overlap.top);

                drawShiftedTile(
                        destScratch
                        , tileTarget
                        , dX
                        , dY
                        , dSrc
                        , dst
                        , paint);
            }

            // All five pooled Rects go back to the caller's pool before returning.
            objectPool.release(tileTargetCopy);
            objectPool.release(destScratchCopy);
            objectPool.release(intersection);
            objectPool.release(copy);
            objectPool.release(pooledArea);
        } else {
            Pool.Pooled<Rect> copy = objectPool.acquire();
            Rect coordinates = copy.get();
            // With no overlap, one drawBitmap copies dstBounds to dstBounds moved by the shift:
            // bounds (0,0,100,100) with shift (120,0) draw to (120,0,220,100).
            coordinates.set(dstBounds.left + dX, dstBounds.top + dY, dstBounds.right + dX, dstBounds.bottom + dY);
            dst.drawBitmap(dSrc, dstBounds, coordinates, paint);
            objectPool.release(copy);
        }
    }

    /**
     * Mirroring the rect again restores the real source rect, which is written back into
     * coordinates; coordinatesCopy then receives that rect moved by the real shift as the draw
     * target.
     */
    private static void drawShiftedTile (Rect coordinates, Rect coordinatesCopy, int dX, int dY, Bitmap dSrc, Canvas dst, Paint paint) {
        offsetRect(coordinates, coordinates, dX, dY );
        coordinatesCopy.set(coordinates);
        coordinatesCopy.offset(dX, dY);

        dst.drawBitmap(dSrc, coordinates, coordinatesCopy, paint);
    }

    // Mirrors the rect's coordinates along each axis whose shift is negative.
    private static void offsetRect(Rect rect, Rect output, int dX, int dY) {
        // Mirroring is its own inverse, so applying it twice returns the original rect, which
        // drawShiftedTile relies on. Example with dX -5: left 10 and right 40 become left -40 and
        // right -10.
        output.set(dX < 0 ? rect.right * -1 : rect.left,
                dY < 0 ? rect.bottom * -1 : rect.top,
                dX < 0 ? rect.left * -1 : rect.right,
                dY < 0 ? rect.top * -1 : rect.bottom);
    }
}
