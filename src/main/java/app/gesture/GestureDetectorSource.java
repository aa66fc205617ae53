/*
 * Declares a factory that builds a GestureDetector from a context and a listener.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;

public interface GestureDetectorSource {

    GestureDetector createGestureDetector(Context context, GestureDetector.OnGestureListener gestureListener);

}
