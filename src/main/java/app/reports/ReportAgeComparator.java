/*
 * Orders report files by last-modified time, oldest first; a file whose time reads as zero sorts
 * earliest.
 */
package app.reports;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ReportAgeComparator implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        return ComparisonsKt.compareValues(((File) t1).lastModified(), ((File) t2).lastModified());
    }
}
