/*
 * Reads report file names: it recovers the timestamp a name encodes as a Calendar, and tells
 * whether a name carries the silent-report suffix.
 */
package app.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import org.acra.ACRAConstants;

import kotlin.text.StringsKt;

public final class ReportNameParser {
    public final Calendar parseReportDate(String reportFileName) {
        Intrinsics.checkNotNullParameter(reportFileName, "reportFileName");
        // Removes the ".stacktrace" extension and the silent suffix wherever they occur, leaving
        // only the timestamp text to parse.
        String timestamp = StringsKt.replace(StringsKt.replace(reportFileName, ".stacktrace", "", false), ACRAConstants.SILENT_SUFFIX, "", false);
        Calendar calendar = Calendar.getInstance();
        // If the text does not parse, the ParseException is swallowed and the calendar keeps the
        // current time set by Calendar.getInstance.
        try {
            // The pattern expects milliseconds and a zone offset; the fixed English locale keeps
            // parsing independent of the device locale.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).parse(timestamp);
            Intrinsics.checkNotNull(date);
            calendar.setTime(date);
        } catch (ParseException unused) {
        }
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        return calendar;
    }

    /**
     * Matches case-sensitively, anywhere in the name.
     */
    public final boolean isReportFile(String reportFileName) {
        Intrinsics.checkNotNullParameter(reportFileName, "reportFileName");
        // The suffix sits inside the name, before the ".stacktrace" extension.
        return StringsKt.contains(reportFileName, ACRAConstants.SILENT_SUFFIX, false);
    }
}
