/*
 * Lazily builds one shared PackageChecker through a static instance. It keeps the first caller's
 * application context, or the given context when that is null, and ignores every later context.
 */
package app.security;

import android.content.Context;

public class PackageCheckerProvider {

  private PackageChecker checker = null;
  private static PackageCheckerProvider instance = new PackageCheckerProvider();

  public PackageCheckerProvider(){

  }

  public static PackageChecker getPackageChecker(Context context){
    return instance.getOrCreateChecker(context);
  }

  public final synchronized PackageChecker getOrCreateChecker(Context context) {
    if(this.checker == null){
      Context appContext = context.getApplicationContext()!=null? context.getApplicationContext() : context;
      checker = new PackageChecker(appContext);
    }
    return checker;
  }
}
