package app.reports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

import data.CrashData;
import io.FileUtils;
import jvm.Intrinsics;

public final class CrashDataFiles {
    public final CrashData readCrashData(File file) throws FileNotFoundException, JSONException {
        Intrinsics.checkNotNullParameter(file, "file");
        // The whole file is read as text and parsed as JSON; missing files and bad JSON throw.
        return new CrashData(FileUtils.readText$default(file, null, 1, null));
    }

    public final void writeCrashData(CrashData crashData, File file) throws IOException {
        Intrinsics.checkNotNullParameter(crashData, "crashData");
        Intrinsics.checkNotNullParameter(file, "file");
        // Overwrites the file with the JSON form of the crash data.
        FileUtils.writeText$default(file, crashData.toJson(), null, 2, null);
    }
}
