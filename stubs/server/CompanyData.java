/*
 * Stand-in part: the operator company's database, for the stub of the company's server (StubServer).
 * Reads the plain data file beside this file (company.ini): "[type name]" starts a record,
 * "key = value" lines fill it, lines starting with '#' or ';' are comments.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class CompanyData {

    /** type -> record name ("" for a record without a name) -> key -> value, all in file order. */
    private final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();

    static CompanyData read(Reader in) throws IOException {
        CompanyData data = new CompanyData();
        BufferedReader reader = new BufferedReader(in);
        Map<String, String> record = null;
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String header = line.substring(1, line.length() - 1).trim();
                int space = header.indexOf(' ');
                String type = space < 0 ? header : header.substring(0, space);
                String name = space < 0 ? "" : header.substring(space + 1).trim();
                record = new LinkedHashMap<>();
                data.records.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(name, record);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || record == null) {
                throw new IOException("data file line " + number + ": expected [type name] or key = value");
            }
            record.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return data;
    }

    /** The records of one type, by name, in file order (empty when there are none). */
    Map<String, Map<String, String>> all(String type) {
        Map<String, Map<String, String>> all = records.get(type);
        return all == null ? Collections.emptyMap() : all;
    }

    /** One record, or null. */
    Map<String, String> get(String type, String name) {
        return all(type).get(name);
    }

    /** A value of the record without a name of that type ("[company]"), or def. */
    String value(String type, String key, String def) {
        Map<String, String> record = get(type, "");
        String value = record == null ? null : record.get(key);
        return value == null ? def : value;
    }
}
