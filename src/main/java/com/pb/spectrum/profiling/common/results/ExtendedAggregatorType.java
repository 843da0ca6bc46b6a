/*
 * Names of extra aggregator types; getValue returns the constant's name, for example "Malformed".
 */
package com.pb.spectrum.profiling.common.results;

public enum ExtendedAggregatorType {
    RowLevelCompleteness,
    RowLevelNullCountFrequency,
    TableLevelOutlier,
    TableLevelDuplicateRecords,
    TableLevelKeyStatisticsAggregator,
    Malformed;

    public String getValue() {
        return toString();
    }
}
