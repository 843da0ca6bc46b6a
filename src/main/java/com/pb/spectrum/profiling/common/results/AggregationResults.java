/*
 * Contract for the results of one aggregation: a key-to-value results map, a total record count, a
 * description, options and a suggestions flag.
 */
package com.pb.spectrum.profiling.common.results;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Map;

/**
 * When asked to read this interface, Jackson builds AggregationResultsImpl, so JSON can be read
 * straight into the interface type.
 */
@JsonDeserialize(as = AggregationResultsImpl.class)
public interface AggregationResults extends Serializable {

    Map<String, Object> getResults();

    void setResults(Map<String, Object> results);

    long getTotalRecordCount();

    void setTotalRecordCount(long totalRecordCount);

    String getDescription();

    void setDescription(String description);

    Map<String, Object> getOptions();

    void setOptions(Map<String, Object> options);

    boolean isContainsSuggestions();

    void setContainsSuggestions(boolean containsSuggestions);

    Object getResult(String key);

    void addResult(String key, Object value);

    void addResults(Map<String, Object> results);
}
