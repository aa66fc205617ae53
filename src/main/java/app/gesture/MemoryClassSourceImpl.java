/*
 * Returns ActivityManager.getMemoryClass, the approximate per-app heap limit in megabytes.
 */
package app.gesture;

import android.app.ActivityManager;

public class MemoryClassSourceImpl implements MemoryClassSource {

    @Override
    public int getMemoryClass(ActivityManager activityManager) {
        return activityManager.getMemoryClass();
    }

}
