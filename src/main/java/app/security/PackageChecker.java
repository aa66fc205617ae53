/*
 * Wraps a Context to answer questions about the calling process: its permissions, its package
 * metadata, whether it runs as an instant app, and whether a claimed package name belongs to a
 * given uid. Each method queries the package manager or a system service at call time, and the
 * Context is the only state kept.
 */
package app.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import app.util.VersionCheck;

public class PackageChecker {

  protected final Context context;

  public PackageChecker(Context context) {
    this.context = context;
  }

  public int checkPermission(String permission) {
    return context.checkCallingOrSelfPermission(permission);
  }

  public ApplicationInfo getApplicationInfo(String callingPkg, int appInfoFlags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(callingPkg, appInfoFlags);
  }

  public PackageInfo getPackageInfo(String callingPkg, int packageInfoFlags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(callingPkg, packageInfoFlags);
  }

  public boolean isCallerInstantApp() {
    int uid = Binder.getCallingUid();
    // A call from this same process reuses the app-wide instant-app check instead of looking up a
    // package name for the uid.
    if (uid == Process.myUid()) {
      return InstantApps.isInstantApp(context);
    } else if (VersionCheck.isAtLeastO()) {
      String pkgName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (pkgName != null) {
        return context.getPackageManager().isInstantApp(pkgName);
      } else {
       // A uid with no package name is reported as not instant.
       return false;
      }
    } else {
      // Before Android O, callers from any other uid are reported as not instant.
      return false;
    }
  }

  /**
   * From KitKat on, AppOpsManager.checkPackage throws SecurityException on a mismatch, which
   * becomes false.
   */
  public final boolean verifyCallerPackage(int callingUid, String callingPackage) {
    boolean match = true;

    if (VersionCheck.isAtLeastKitKat()) {
      try {
        AppOpsManager appOpsManager =
            (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
          throw new NullPointerException(
              "context.getSystemService(Context.APP_OPS_SERVICE) is null");
        }
        appOpsManager.checkPackage(callingUid, callingPackage);
      } catch (SecurityException e) {
        match = false;
      }
    } else {
      // Earlier versions compare against the uid's package list, and a null package or an unknown
      // uid gives false.
      PackageManager pm = context.getPackageManager();
      String[] pkgs = pm.getPackagesForUid(callingUid);
      if (callingPackage == null || pkgs == null) {
        match = false;
      } else {
        match = false;

        for (int i = 0; i < pkgs.length; i++) {
          if (callingPackage.equals(pkgs[i])) {
            match = true;
            break;
          }
        }
      }
    }

    return match;
  }
}
