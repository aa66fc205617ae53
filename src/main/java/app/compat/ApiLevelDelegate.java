/*
 * Chooses which throwable delegate to create from the Android SDK level. The level is read once by
 * reflection, so the class still loads where android.os.Build is absent.
 */
package app.compat;

import app.throwables.ThrowableSuppressor;

import delegates.ThrowableDelegate;

import platform.ApiLevelDelegateImpl;

public class ApiLevelDelegate extends ThrowableSuppressor {
    private final boolean isApiAtLeast(int level) {
        Integer version = ApiLevelHolder.sdkVersion;
        // An unknown level passes every check, so ApiLevelDelegateImpl is also chosen off Android.
        return version == null || version.intValue() >= level;
    }

    @Override
    public ThrowableDelegate createDelegate() {
        return isApiAtLeast(34) ? new ApiLevelDelegateImpl() : super.createDelegate();
    }

    private static final class ApiLevelHolder {
        public static final ApiLevelHolder INSTANCE = new ApiLevelHolder();
        public static final Integer sdkVersion;

        static {
            Integer sdkInt;
            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                sdkInt = value instanceof Integer ? (Integer) value : null;
            } catch (Throwable unused) {
                sdkInt = null;
            }
            // A SDK_INT that is missing, not an Integer, or not positive is stored as null,
            // meaning unknown.
            sdkVersion = sdkInt != null && sdkInt.intValue() > 0 ? sdkInt : null;
        }
    }
}
