package app.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jvm.Intrinsics;
import reporting.ReportConstants;

import text.StringUtils;

public final class ReportNameParser {
    public final Calendar parseReportDate(String reportFileName) {
        Intrinsics.checkNotNullParameter(reportFileName, "reportFileName");
        // Strips both suffixes so only the timestamp text is left for the date parser.
        String timestamp = StringUtils.replace$default(StringUtils.replace$default(reportFileName, ".stacktrace", "", false, 4, null), ReportConstants.REPORT_FILE_SUFFIX, "", false, 4, null);
        Calendar calendar = Calendar.getInstance();
        try {
            // Locale.ENGLISH keeps parsing the same whatever the device locale is.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).parse(timestamp);
            Intrinsics.checkNotNull(date);
            calendar.setTime(date);
        } catch (ParseException unused) {
        }
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        return calendar;
    }

    public final boolean isReportFile(String reportFileName) {
        Intrinsics.checkNotNullParameter(reportFileName, "reportFileName");
        // Checks whether the name starts with the report suffix constant, not whether it ends with
        // it.
        return StringUtils.startsWith$default(reportFileName, ReportConstants.REPORT_FILE_SUFFIX, false, 2, null);
    }
}
