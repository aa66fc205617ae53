/*
 * Trims stored crash reports of one kind, approved or unapproved, down to a limit by deleting the
 * oldest files first. It lists the files through ReportLocator, sorts them with
 * ReportAgeComparator and removes files from the front of the sorted list.
 */
package app.reports;

import android.content.Context;

import java.io.File;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import org.acra.ACRA;
import org.acra.file.ReportLocator;

public final class ReportCleaner {
    private final ReportLocator reportStore;

    public ReportCleaner(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.reportStore = new ReportLocator(context);
    }

    // Deletes the oldest reports so that at most maxReportCount remain.
    public final void deleteOldReports(boolean approved, int maxReportCount) {
        List sortedReports = ArraysKt.sortedWith(approved ? this.reportStore.getApprovedReports() : this.reportStore.getUnapprovedReports(), new ReportAgeComparator());
        // Example: seven reports with a limit of five give an excess of two, so the two oldest, at
        // indices 0 and 1, are deleted; zero or negative excess deletes nothing.
        int excess = sortedReports.size() - maxReportCount;
        if (excess > 0) {
            int i = 0;
            while (true) {
                int next = i + 1;
                // A failed delete is only logged and the loop moves on, so fewer files than the
                // excess may actually be removed.
                if (!((File) sortedReports.get(i)).delete()) {
                    ACRA.log.w(ACRA.LOG_TAG, Intrinsics.stringPlus("Could not delete report : ", sortedReports.get(i)));
                }
                if (next >= excess) {
                    return;
                }
                i = next;
            }
        }
    }
}
