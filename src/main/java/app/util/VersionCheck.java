/*
 * Compares the device's SDK_INT with fixed Android version codes; each test is true on that
 * release and every later one.
 */
package app.util;

import android.os.Build;

/**
 * Tests of the running Android version.
 */
public final class VersionCheck {
    private VersionCheck() {
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
