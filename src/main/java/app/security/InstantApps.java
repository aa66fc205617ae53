package app.security;

import android.content.Context;

import app.util.VersionCheck;

public abstract class InstantApps {

  private static Boolean cachedResult = null;
  private static Context cachedContext = null;

  /**
   * Returns {@code true} if the current app is running in the Instant Apps runtime, or
   * {@code false} if it's running as a traditional APK.
   */
  public static synchronized boolean isInstantApp(Context context) {
    Context appContext = context.getApplicationContext();
    // The result is cached per application context, and a call with a different one recomputes it.
    // Before O, the check is whether the Instant Apps runtime class can be loaded.
    if (cachedContext == null || cachedResult == null || cachedContext != appContext) {
      cachedResult = null;
      if (VersionCheck.isAtLeastO()) {
        cachedResult = appContext.getPackageManager().isInstantApp();
      } else {
        // try loading the Instant Apps runtime class
        try {
          context.getClassLoader().loadClass(
              "com.google.android.instantapps.supervisor.InstantAppsRuntime");
          cachedResult = true;
        } catch (ClassNotFoundException e) {
          cachedResult = false;
        }
      }

      cachedContext = appContext;
    }

    return cachedResult;
  }
}
