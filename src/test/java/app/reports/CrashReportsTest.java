/*
 * Tests the crash-report setup built on ACRA under Robolectric. Starting the application
 * initialises ACRA, and a handled exception opens ACRA's report dialog, whose configuration and
 * report file are then checked. Other tests cover the name parser, which tells silent reports and
 * their time from a file name. They also cover the cleaner, which trims the oldest reports of one
 * folder down to a limit, and the JSON write and read of crash data.
 */
package app.reports;

import android.app.Application;
import android.content.Intent;

import net.calrinex.liveoperator.UserInterfaceSwitcher;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.MailSenderConfiguration;
import org.acra.data.CrashReportData;
import org.acra.data.StringFormat;
import org.acra.file.ReportLocator;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    /**
     * Robolectric creates the application before each test, so its start-up code has already run
     * when the tests begin.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's start sets up ACRA; a crash is filed as the configured report, read and cleaned. */
    @Test
    public void appStartSetsUpCrashReportsThatHousekeepingReadsAndDeletes() throws Exception {
        assertTrue(app instanceof UserInterfaceSwitcher);
        assertTrue(ACRA.isInitialised());
        // Handling the exception writes a report and starts the dialog rather than sending it at
        // once.
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom-16"));

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals("org.acra.dialog.CrashReportDialog", dialog.getComponent().getClassName());
        // The dialog intent carries the whole configuration, so the format, logcat arguments and
        // mail target are read from it.
        CoreConfiguration config = (CoreConfiguration) dialog.getSerializableExtra("REPORT_CONFIG");
        assertEquals(StringFormat.KEY_VALUE_LIST, config.reportFormat());
        // Logcat is asked for the last 300 lines in the time format.
        assertEquals(Arrays.asList("-t", "300", "-v", "time"), new ArrayList<>(config.logcatArguments()));
        String mailTo = null;
        for (Configuration c : config.pluginConfigurations()) {
            if (c instanceof MailSenderConfiguration) mailTo = ((MailSenderConfiguration) c).mailTo();
        }
        assertEquals("support@crashreports.example", mailTo);

        File report = (File) dialog.getSerializableExtra("REPORT_FILE");
        assertEquals(Arrays.asList(report), Arrays.asList(new ReportLocator(app).getUnapprovedReports()));
        // A report filed through the dialog does not carry the silent marker in its name.
        assertFalse(new ReportNameParser().isReportFile(report.getName()));
        CrashReportData data = new CrashDataFiles().readCrashData(report);
        assertTrue(data.getString(ReportField.STACK_TRACE).contains("boom-16"));
        Set<String> keys = new HashSet<>(data.toMap().keySet());
        assertTrue(keys.containsAll(Arrays.asList("PHONE_MODEL", "BRAND", "ANDROID_VERSION", "STACK_TRACE")));
        // Removing every allowed field must leave nothing, so any field outside this list fails
        // the test.
        keys.removeAll(Arrays.asList("APP_VERSION_CODE", "ANDROID_VERSION", "PHONE_MODEL", "AVAILABLE_MEM_SIZE",
                "CUSTOM_DATA", "USER_COMMENT", "BRAND", "USER_IP", "STACK_TRACE", "LOGCAT",
                "REPORT_ID", "USER_CRASH_DATE", "IS_SILENT"));
        assertEquals(new HashSet<String>(), keys);

        // With a limit of 0 the unapproved folder is emptied, including the report just filed.
        new ReportCleaner(app).deleteOldReports(false, 0);
        assertFalse(report.exists());
    }

    /** Silent reports are told by name, their date read from it; other names fall back to now. */
    @Test
    public void reportNamesGiveSilenceAndDate() {
        ReportNameParser names = new ReportNameParser();
        String silent = "2026-01-02T03:04:05.678+0100-IS_SILENT.stacktrace";
        assertTrue(names.isReportFile(silent));
        assertEquals(1767319445678L, names.parseReportDate(silent).getTimeInMillis());
        long before = System.currentTimeMillis();
        // A name without a date falls back to the current time, so the result is no earlier than
        // the time taken before the call.
        assertTrue(names.parseReportDate("junk.stacktrace").getTimeInMillis() >= before);
    }

    /** Only the oldest reports of the chosen folder go, down to the limit; at or under it none. */
    @Test
    public void cleanerDeletesOldestOfChosenFolderOnly() throws Exception {
        ReportLocator locator = new ReportLocator(app);
        File[] pending = new File[3];
        // Ages are seconds turned into milliseconds: p1 is oldest at 1000 and p0 newest at 3000.
        long[] ages = {3000, 1000, 2000};
        for (int i = 0; i < 3; i++) {
            pending[i] = new File(locator.getUnapprovedFolder(), "p" + i + ".stacktrace");
            assertTrue(pending[i].createNewFile() && pending[i].setLastModified(ages[i] * 1000));
        }
        File sent = new File(locator.getApprovedFolder(), "s.stacktrace");
        assertTrue(sent.createNewFile());

        // false picks the unapproved folder; with a limit of 1 only the newest file, p0, stays.
        new ReportCleaner(app).deleteOldReports(false, 1);
        assertEquals(Arrays.asList(pending[0]), Arrays.asList(locator.getUnapprovedReports()));
        // true picks the approved folder, which holds one report and so is at the limit, leaving
        // it untouched.
        new ReportCleaner(app).deleteOldReports(true, 1);
        assertTrue(sent.exists());
    }

    /** Crash data survives a write and read; a missing file or bad JSON throws. */
    @Test
    public void crashDataFilesRoundTripAndFail() throws Exception {
        CrashDataFiles files = new CrashDataFiles();
        File f = new File(app.getFilesDir(), "r.json");
        CrashReportData data = new CrashReportData();
        data.put(ReportField.BRAND, "acme");
        files.writeCrashData(data, f);
        assertEquals("acme", files.readCrashData(f).getString(ReportField.BRAND));
        try {
            // A missing file surfaces as FileNotFoundException from readCrashData.
            files.readCrashData(new File(app.getFilesDir(), "none"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Broken JSON in the file surfaces as JSONException from the read.
        Files.write(f.toPath(), "{oops".getBytes());
        try {
            files.readCrashData(f);
            fail();
        } catch (JSONException expected) {
        }
    }
}
