/*
 * Builds a fresh Android GestureDetector for the given context and listener on each call.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;

public class GestureDetectorProvider implements GestureDetectorSource {

    @Override
    public GestureDetector createGestureDetector(Context context, GestureDetector.OnGestureListener gestureListener) {
        return new GestureDetector(context, gestureListener);
    }

}
