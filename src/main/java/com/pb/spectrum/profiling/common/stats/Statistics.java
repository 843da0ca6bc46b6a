/*
 * Read view of one stored statistic: its id, name, aggregator type, store field name and
 * aggregation results.
 */
package com.pb.spectrum.profiling.common.stats;

import com.pb.spectrum.profiling.common.results.AggregationResults;

import java.io.Serializable;

public interface Statistics extends Serializable {

    String getStatisticsID();

    String getStatisticsName();

    String getAggregatorType();

    String getProfilingStoreFieldName();

    AggregationResults getAggregationResults();
}
