/*
 * Produces preview results for a request from the records that a ProfilingStoreClient holds;
 * implementations may fail with ProfilingException.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;

public interface ResultsGenerator {

    PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest request) throws ProfilingException;
}
