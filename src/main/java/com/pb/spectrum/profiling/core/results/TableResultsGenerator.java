/*
 * Table-level preview that hands the request straight to PreviewRecords.matching, where filtering
 * by field value, paging and field trimming all happen.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;

public class TableResultsGenerator implements ResultsGenerator {

    @Override
    public PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest request) throws ProfilingException {
        // Nothing checked is thrown along this path, although the signature allows
        // ProfilingException.
        return PreviewRecords.matching(client, request);
    }
}
