/*
 * Shared profiling constants: the row id field name and the ordered, read-only list of fields in a
 * malformed-records entry.
 */
package com.pb.spectrum.profiling.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilingConstants {

    public static final String PROFILE_ROW_ID = "_profile_row_id";

    // fields of one entry in the malformed records index -> short description
    public static final Map<String, String> PROF_MALFORMED_RECORDS_MAP;

    static {
        // LinkedHashMap keeps insertion order, so readers see the row id, then the record, then
        // the reason.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(PROFILE_ROW_ID, "Row number of the record in the source");
        map.put("record", "Raw text of the malformed record");
        map.put("reason", "Why the record is malformed");
        // Wrapped read-only, so calling put on the shared map throws
        // UnsupportedOperationException.
        PROF_MALFORMED_RECORDS_MAP = Collections.unmodifiableMap(map);
    }
}
