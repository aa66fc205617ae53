/*
 * Declares a lookup of the app's memory class through an ActivityManager.
 */
package app.gesture;

import android.app.ActivityManager;

public interface MemoryClassSource {

    int getMemoryClass(ActivityManager activityManager);

}
