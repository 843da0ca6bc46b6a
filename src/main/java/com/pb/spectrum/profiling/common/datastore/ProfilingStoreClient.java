package com.pb.spectrum.profiling.common.datastore;

import java.util.List;
import java.util.Map;

public interface ProfilingStoreClient {

    boolean isIndexExists();

    void deleteIndex();

    // every record of the index, in written order; empty list if none
    List<Map<String, Object>> getRecords();

    // appends the records, creating the index
    void addRecords(List<Map<String, Object>> records);
}
