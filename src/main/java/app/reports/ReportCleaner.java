package app.reports;

import android.content.Context;

import java.io.File;
import java.util.List;

import collections.ArrayUtils;
import jvm.Intrinsics;
import reporting.CrashReporter;

public final class ReportCleaner {
    private final ReportStore reportStore;

    public ReportCleaner(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.reportStore = new ReportStore(context);
    }

    // Deletes the oldest reports so that at most maxReportCount remain.
    public final void deleteOldReports(boolean isSent, int maxReportCount) {
        // Reports are sorted by last-modified time, oldest first, so the deletions below remove
        // the oldest.
        List sortedReports = ArrayUtils.sortedWith(isSent ? this.reportStore.getSentReports() : this.reportStore.getPendingReports(), new ReportAgeComparator());
        // Number of reports to remove, for example 12 reports with a limit of 10 gives 2; zero or
        // less deletes nothing.
        int size = sortedReports.size() - maxReportCount;
        if (size > 0) {
            int i = 0;
            while (true) {
                int i2 = i + 1;
                // A failed delete is logged and skipped; the loop still moves on to the next
                // report.
                if (!((File) sortedReports.get(i)).delete()) {
                    CrashReporter.logger.warn(CrashReporter.TAG, Intrinsics.stringPlus("Could not delete report : ", sortedReports.get(i)));
                }
                if (i2 >= size) {
                    return;
                }
                i = i2;
            }
        }
    }
}
