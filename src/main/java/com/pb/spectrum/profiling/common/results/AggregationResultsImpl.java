/*
 * Mutable AggregationResults backed by an insertion-ordered map; getResult, addResult and
 * addResults all work on whatever map results currently holds.
 */
package com.pb.spectrum.profiling.common.results;

import java.util.LinkedHashMap;
import java.util.Map;

public class AggregationResultsImpl implements AggregationResults {

    /**
     * Starts empty rather than null, so addResult works on a new instance; setResults replaces
     * this map, so the map passed there must be non-null for the accessors below to work.
     */
    private Map<String, Object> results = new LinkedHashMap<>();

    private long totalRecordCount;

    private String description;

    private Map<String, Object> options;

    private boolean containsSuggestions;

    @Override
    public Map<String, Object> getResults() {
        return results;
    }

    @Override
    public void setResults(Map<String, Object> results) {
        // Keeps the caller's map itself, so later changes made through either reference show in
        // both.
        this.results = results;
    }

    @Override
    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    @Override
    public void setTotalRecordCount(long totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    @Override
    public boolean isContainsSuggestions() {
        return containsSuggestions;
    }

    @Override
    public void setContainsSuggestions(boolean containsSuggestions) {
        this.containsSuggestions = containsSuggestions;
    }

    @Override
    public Object getResult(String key) {
        return results.get(key);
    }

    @Override
    public void addResult(String key, Object value) {
        // With the default map, putting an existing key replaces its value but keeps the key's
        // original position in the order.
        results.put(key, value);
    }

    @Override
    public void addResults(Map<String, Object> results) {
        // Copies every entry of the argument, overwriting the values of keys that are already
        // present.
        this.results.putAll(results);
    }
}
