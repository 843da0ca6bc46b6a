/*
 * Builds index configurations and statistic ids from plain strings.
 */
package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

public final class ProfilingUtil {

    public static final String DEFAULT_INDEX_TYPE = "prof_records";

    public static IndexConfiguration getDefaultIndexConfiguration(String id) {
        return new IndexConfiguration(id, DEFAULT_INDEX_TYPE);
    }

    public static IndexConfiguration getIndexConfiguration(String id, String indexType) {
        // The index name joins the id and the type; for example, id "p1" with type "x" gives the
        // index "p1_x".
        return new IndexConfiguration(id + "_" + indexType, indexType);
    }

    public static String getStatsID(String ruleName, String statisticsName) {
        // All whitespace is removed from the rule name; for example, rule "Null Count" with
        // statistic "Total" gives "NullCount_Total".
        return ruleName.replaceAll("\\s", "") + "_" + statisticsName;
    }
}
