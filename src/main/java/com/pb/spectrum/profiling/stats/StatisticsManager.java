package com.pb.spectrum.profiling.stats;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.util.List;

/**
 * Remote manager for storing and fetching profiling statistics.
 */
@RemoteManager(
        beanName = "PROF.StatisticsManager",
        nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint,
        async = false
)
public interface StatisticsManager {

    /**
     * Store the given statistics objects.
     *
     * @param statisticsObjects statistics to store
     * @throws ProfilingException
     */
    void storeStats(List<Statistics> statisticsObjects) throws ProfilingException;

    /**
     * Answers with an aggregated of all statstics for a column for a given run ID.
     *
     * @param profileRunID  The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @param columnName    the column for which the statistic is returned
     * @param statsID       statistic ID for which statistic should be returned
     * @return statistics for column
     */
    AggregationResults fetchColumnLevelStatistics(long profileRunID, String modelName, String fullTableName,
                                                  String columnName, String statsID) throws ProfilingException;

    /**
     * Get the list of statistics entities for a column.
     *
     * @param profileRunID  The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @param columnName    the column for which the list of statistics is returned
     * @return list of column statistics entities
     * @throws ProfilingException
     */
    List<ColumnStatisticsEntity> fetchAvailableStatisticsForColumn(long profileRunID, String modelName,
                                                                   String fullTableName, String columnName)
            throws ProfilingException;

    /**
     * Answers with the StatItem (statID+its properties)  of  all statistics for a column for a given run ID.
     *
     * @param profileRunID  The unique handle used for query
     * @param modelName     The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @param columnName    the column for which the statistic is returned
     * @return statistics for column (statID, Properties)
     */
    StatsInfoWithProperties fetchStatsInfoListForColumn(long profileRunID, String modelName, String fullTableName,
                                                        String columnName) throws
            ProfilingException;

    /**
     * Returns the stored entity for one statistic of a column rather than aggregated results. It
     * is keyed the same way as fetchColumnLevelStatistics.
     */
    ColumnStatisticsEntity fetchColumnStatisticsEntity(long profileRunID, String modelName,
                                                       String fullTableName, String columnName,
                                                       String statsId) throws ProfilingException;

    /**
     * Answers with an aggregated of all statistics for table for a given run ID.
     *
     * @param profileRunID  The unique handle used for query
     * @param modelName     The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @param statsId       statistic ID for which statistic should be returned
     * @return statistics for table
     */
    AggregationResults fetchTableLevelStatistics(long profileRunID, String modelName, String fullTableName,
                                                 String statsId) throws ProfilingException;

    /**
     *  Answers with an aggregated of all statistics for table for a given run ID,
     *  starting from the stored TableStatisticsEntity.
     * @param profileRunID  The unique handle used for query
     * @param modelName     The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @param statsId       statistic ID for which statistic should be returned
     * @return statistics for table
     * @throws ProfilingException
     */
    AggregationResults fetchTableLevelStatisticsFromTableEntity(long profileRunID, String modelName, String fullTableName,
                                                                String statsId) throws ProfilingException;

    /**
     * Get the list of statistics entities for a table.
     *
     * @param profileRunID  The unique handle used for query
     * @param modelName     The unique handle used for query
     * @param fullTableName fully qualified table name (dot separated)
     * @return list of table statistics entities
     * @throws ProfilingException
     */
    List<TableStatisticsEntity> fetchAvailableStatisticsForTable(long profileRunID, String modelName,
                                                                 String fullTableName)
            throws ProfilingException;

    /**
     * Table counterpart of fetchColumnStatisticsEntity: the stored entity for one statistic of a
     * table, without aggregation.
     */
    TableStatisticsEntity fetchTableStatisticsEntity(long profileRunID, String modelName, String fullTableName,
                                                     String statsID) throws ProfilingException;

    /**
     * Looked up by table and statistic id only; no column name is passed for virtual column
     * statistics.
     */
    VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntity(long profileRunID, String modelName,
                                                                     String fullTableName, String statsId) throws ProfilingException;

    /**
     * Table counterpart of fetchStatsInfoListForColumn: the statistic ids, with their properties,
     * available for one table in the run.
     */
    StatsInfoWithProperties fetchStatsInfoListForTable(long profileRunID, String modelName, String fullTableName) throws
            ProfilingException;

    /**
     * Answers with the StatItem (statID+its properties)  of  all statistics for a model for a given run ID.
     *
     * @param profileRunID The unique handle used for query
     * @param modelName    The unique handle used for query
     * @return statistics for model (statID, Properties)
     * @throws ProfilingException
     */
    StatsInfoWithProperties fetchStatsInfoListForModel(long profileRunID, String modelName) throws ProfilingException;

    /**
     * Answers with an aggregated of all statstics for a model for a given run ID.
     *
     * @param profileRunID  The unique handle used for query
     * @param modelName     model name
     * @param statsID       statistic ID for which statistic should be returned
     * @return statistics for model
     */
    AggregationResults fetchModelLevelStatistics(long profileRunID, String modelName, String statsID) throws
            ProfilingException;

    /**
     * Works on an entity the caller already holds, so it takes no run or name keys and declares no
     * checked exception.
     */
    StatsInfo getStatsInfo(ColumnStatisticsEntity entity);

    /**
     * from and to bound the preview rows, and the REST layer defaults them to 1 and 100. values is
     * null for the single-value GET request and carries the list from the POST body. valueType
     * arrives as an empty string when the client sends none. value may be null when its query
     * parameter is absent.
     */
    public PreviewResults getColumnPreview(long profileRunID, String modelName, String fullTableName, String columnName,
                                           String statsId, String value, String valueType, int from, int to, List<String> values)
            throws ProfilingException;

    /**
     * Table previews take a single value and no value list. The REST layer gives from, to and
     * valueType the same defaults of 1, 100 and "", and value may be null.
     */
    public PreviewResults getTablePreview(long profileRunID, String modelName, String fullTableName, String statsId,
                                          String value, String valueType, int from, int to)
            throws ProfilingException;

}
