/*
 * Creates a ProfilingStoreClient bound to the index that an IndexConfiguration describes, or fails
 * with ProfilingException.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

public interface ProfilingDataStoreClientFactory {

    ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) throws ProfilingException;
}
