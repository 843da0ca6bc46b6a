/*
 * Looks up profile run metadata by connection and table, by data source type, source and table
 * with or without a run id, or from a SourceConfig.
 */
package com.pb.spectrum.profiling.api;

public interface ProfileRunMetadataProvider {

    ProfileRunMetadata getProfileRunMetadata(String connectionName, String tableName);

    ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName, long profileRunId);

    ProfileRunMetadata getProfileRunMetadata(SourceConfig sourceConfig);

    ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName);
}
