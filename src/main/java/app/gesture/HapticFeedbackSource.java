/*
 * Declares one call that triggers haptic feedback on a view and returns a boolean.
 */
package app.gesture;

import android.view.View;

public interface HapticFeedbackSource {

    boolean performHapticFeedback(View view);

}
