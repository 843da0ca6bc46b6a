/*
 * One page of preview records plus a total count of matches.
 */
package com.pb.spectrum.profiling.common.results;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PreviewResults implements Serializable {

    private List<Map<String, Object>> results;

    /**
     * For value filtering, every match is counted before paging, so this can exceed the size of
     * results.
     */
    private long totalCount;

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public void setResults(List<Map<String, Object>> results) {
        this.results = results;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
