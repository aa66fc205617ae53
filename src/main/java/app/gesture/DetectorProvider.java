/*
 * Process-wide holder, reached through getInstance, that hands out one shared memory-class source,
 * one gesture-detector source and one haptic source. Each is built on its first request while
 * holding a lock on this object and is reused afterwards. Scale gestures are not cached: each
 * newScaleGesture call builds a new ScaleGestureImpl bound to the given context and listener.
 */
package app.gesture;

import android.content.Context;

public class DetectorProvider {

    /**
     * Created eagerly when the class loads.
     */
    private static DetectorProvider instance = new DetectorProvider();
    private MemoryClassSource memoryClassSource;
    private GestureDetectorSource gestureDetectorSource;
    private HapticFeedbackSource hapticFeedbackSource;

    public static DetectorProvider getInstance() {
        return instance;
    }

    /**
     * The null check outside the lock skips locking once the source exists. The inner check stops
     * two threads that both saw null from creating two sources.
     */
    public MemoryClassSource getMemoryClassSource() {
        if (memoryClassSource == null) {
            synchronized (this) {
                if (memoryClassSource == null) {
                    memoryClassSource = new MemoryClassSourceImpl();
                }
            }
        }
        return memoryClassSource;
    }

    public GestureDetectorSource getGestureDetectorSource() {
        if (gestureDetectorSource == null) {
            synchronized (this) {
                if (gestureDetectorSource == null) {
                    gestureDetectorSource = new GestureDetectorProvider();
                }
            }
        }
        return gestureDetectorSource;
    }

    public HapticFeedbackSource getHapticFeedbackSource() {
        if (hapticFeedbackSource == null) {
            synchronized (this) {
                if (hapticFeedbackSource == null) {
                    hapticFeedbackSource = new HapticFeedbackProvider();
                }
            }
        }
        return hapticFeedbackSource;
    }

    public ScaleGesture newScaleGesture(Context context, ScaleGestureListener listener) {
        return new ScaleGestureImpl(context, listener);

    }

}
