/*
 * Converts crash report data to and from UTF-8 JSON text stored in a file.
 */
package app.reports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import org.acra.data.CrashReportData;

public final class CrashDataFiles {
    public final CrashReportData readCrashData(File file) throws FileNotFoundException, JSONException {
        Intrinsics.checkNotNullParameter(file, "file");
        // Reads the whole file as text; a missing file throws FileNotFoundException, and text that
        // CrashReportData cannot parse throws JSONException.
        return new CrashReportData(FilesKt.readText(file, Charsets.UTF_8));
    }

    public final void writeCrashData(CrashReportData crashData, File file) throws IOException, JSONException {
        Intrinsics.checkNotNullParameter(crashData, "crashData");
        Intrinsics.checkNotNullParameter(file, "file");
        // Replaces any existing file content with the report's JSON.
        FilesKt.writeText(file, crashData.toJSON(), Charsets.UTF_8);
    }
}
