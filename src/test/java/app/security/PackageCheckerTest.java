/*
 * Robolectric tests of PackageChecker that register fake packages in the shadow package manager
 * and set the Binder calling uid by hand. They check three things: a caller's package passes only
 * with the uid that owns it, isCallerInstantApp follows the instant flag of the calling uid's
 * package, and the answer for the app's own uid is kept per application. A package must be
 * installed, and for other callers its uid named through setNameForUid, before the check that
 * looks it up. ShadowBinder.setCallingUid decides which uid isCallerInstantApp sees.
 */
package app.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PackageCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same application's package manager, so packages installed through it are
     * visible to any code that queries app's package manager.
     */
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    /**
     * Builds a minimal PackageInfo whose ApplicationInfo carries both the package name and the
     * uid; the uid is what verifyCallerPackage compares against. Installing the same name again
     * replaces the earlier entry, which the last test relies on.
     */
    private void install(String pkg, int uid, boolean instant) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // PRIVATE_FLAG_INSTANT in privateFlags is the only thing that tells an instant package
        // from a plain one here.
        if (instant) info.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        pm.installPackage(info);
    }

    @Test
    public void callerPassesOnlyWithTheUidThatOwnsThePackage() {
        install("com.example.caller", 10123, false);
        PackageChecker checker = PackageCheckerProvider.getPackageChecker(app);
        // The provider hands back the same checker for the same application, so callers can share
        // it.
        assertSame(checker, PackageCheckerProvider.getPackageChecker(app));
        assertTrue(checker.verifyCallerPackage(10123, "com.example.caller"));
        // A neighbouring uid, 10124, fails for a package owned by 10123, and a package that was
        // never installed fails even with the right uid.
        assertFalse(checker.verifyCallerPackage(10124, "com.example.caller"));
        assertFalse(checker.verifyCallerPackage(10123, "com.example.unknown"));
    }

    @Test
    public void otherCallerIsInstantOnlyWhenItsPackageIs() {
        PackageChecker checker = new PackageChecker(app);
        install("com.example.instant", 10200, true);
        install("com.example.plain", 10201, false);
        // Gives each uid a package name, which is how a calling uid is turned into the package
        // whose flag decides the answer.
        pm.setNameForUid(10200, "com.example.instant");
        pm.setNameForUid(10201, "com.example.plain");
        ShadowBinder.setCallingUid(10200);
        assertTrue(checker.isCallerInstantApp());
        ShadowBinder.setCallingUid(10201);
        assertFalse(checker.isCallerInstantApp());
        // With no name for 10202 the check answers false rather than throwing.
        ShadowBinder.setCallingUid(10202); // no package for this uid
        assertFalse(checker.isCallerInstantApp());
    }

    @Test
    public void selfCallerAsksInstantAppsWhichCachesPerApplication() {
        // The app's own package under its own uid, flagged instant, takes the self-caller path.
        install(app.getPackageName(), Process.myUid(), true);
        ShadowBinder.setCallingUid(Process.myUid());
        assertTrue(new PackageChecker(app).isCallerInstantApp());
        // Reinstalling the package as non-instant does not change the answer, which shows the
        // first result was stored for this application context and not asked again.
        install(app.getPackageName(), Process.myUid(), false);
        assertTrue(InstantApps.isInstantApp(app)); // same application context: cached answer
    }
}
