// Stand-in for the Elasticsearch server: keeps each index's records in memory.
package com.pb.spectrum.profiling.common.datastore.elastic;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryProfilingDataStore implements ProfilingDataStoreClientFactory {

    /**
     * Indexes live only in this object's memory and vanish with it, unlike an Elasticsearch
     * server, which keeps them on disk across restarts.
     */
    private final Map<String, List<Map<String, Object>>> indexes = new ConcurrentHashMap<>();

    @Override
    public ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) throws ProfilingException {
        if (null == indexConfiguration || null == indexConfiguration.getIndexName() || indexConfiguration.getIndexName().isEmpty()) {
            throw new ProfilingException("An index name is required to create a data store client");
        }
        return new Client(indexConfiguration.getIndexName());
    }

    private class Client implements ProfilingStoreClient {

        private final String indexName;

        Client(String indexName) {
            this.indexName = indexName;
        }

        @Override
        public boolean isIndexExists() {
            return indexes.containsKey(indexName);
        }

        @Override
        public void deleteIndex() {
            indexes.remove(indexName);
        }

        @Override
        public List<Map<String, Object>> getRecords() {
            List<Map<String, Object>> index = indexes.get(indexName);
            List<Map<String, Object>> copy = new ArrayList<>();
            if (null != index) {
                synchronized (index) {
                    index.forEach(record -> copy.add(new LinkedHashMap<>(record)));
                }
            }
            return copy;
        }

        @Override
        public void addRecords(List<Map<String, Object>> records) {
            List<Map<String, Object>> copies = new ArrayList<>();
            if (null != records) {
                records.forEach(record -> copies.add(new LinkedHashMap<>(record)));
            }
            indexes.compute(indexName, (name, index) -> {
                List<Map<String, Object>> target = null == index ? Collections.synchronizedList(new ArrayList<>()) : index;
                target.addAll(copies);
                return target;
            });
        }
    }
}
