/*
 * Plays a long-press haptic on the view with flags that ignore both the view's and the global
 * haptic settings, and returns the view's result.
 */
package app.gesture;

import android.view.HapticFeedbackConstants;
import android.view.View;

class HapticFeedbackProvider implements HapticFeedbackSource {

    @Override
    public boolean performHapticFeedback(View view) {
        return view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

}
