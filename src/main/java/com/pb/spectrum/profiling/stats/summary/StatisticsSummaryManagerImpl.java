/*
 * Builds profiling summaries for one profiling run: per-column summaries for a table, and
 * per-table summaries for a model. The entry points that take only a run id first load the run's
 * runtime record. They then check READ permission on its profile configuration name before reading
 * anything else. The overload that receives a SourceConfig makes no such check. Table and column
 * lists come from the SourceConfig. The statistics themselves come from the StatisticsManager,
 * which is queried once per column or once per table.
 */
package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.config.ProfilerConfigurationProvider;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StatisticsSummaryManagerImpl implements StatisticsSummaryManager {

    /**
     * Collaborators are injected through the setters below and are dereferenced without null
     * checks, so each must be set before any fetch method that uses it runs.
     */
    private ProfilerConfigurationProvider profilerConfigurationProvider;
    private StatisticsManager statisticsManager;
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProductSecurityManager productSecurityManager;

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setProfilerConfigurationProvider(ProfilerConfigurationProvider profilerConfigurationProvider) {
        this.profilerConfigurationProvider = profilerConfigurationProvider;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager = statisticsManager;
    }

    @Override
    public List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName) throws ProfilingException {

        //check if user is authorized
        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        // Permission is checked by the profile configuration's name under the fixed resource
        // string, before any configuration or statistics are read.
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);

        // read the data from profileConfiguration for the given profiling run
        ProfileInfo profileInfo = profilerConfigurationProvider.getProfileInfo(profileRuntimeEntity.getProfileConfiguration().getProfileId(), profileRunId);
        // The source config comes from the ProfileInfo loaded for this profile id and run id, not
        // from the runtime record's own configuration as in fetchSummaryForModel.
        ProfileEntity profileEntity = profileInfo.getProfileConfiguration();
        SourceConfig sourceConfig = profileEntity.getSourceConfig();

        // fetch data
        return fetchColumnSummaryForTable(profileRunId, modelName, tableName, sourceConfig);
    }

    /**
     * Unlike the three-argument overload, this one neither loads the runtime record nor checks
     * permission; the caller supplies the SourceConfig that lists the table's columns.
     */
    @Override
    public List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName, SourceConfig sourceConfig) throws ProfilingException {

        // fetch data
        return fetchColumnSummaryForTable(profileRunId, modelName, tableName, sourceConfig);
    }

    @Override
    public List<TableSummary> fetchSummaryForModel(long profileRunId, String modelName) throws ProfilingException {

        //check if user is authorized
        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);

        // Runtime rows for this run and model, each carrying a table name and the number of
        // records processed for it.
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = getProfilerRuntimeTableEntities(profileRunId, modelName);
        List<TableSummary> tableSummaries = new ArrayList<>();
        ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
        List<Table> tablesOrder = getTablesInOrder(profileEntity);

        /*get list of profileRuntimeToTableEntity in the same order as the source config tables*/
        for (Table tableOrder : tablesOrder) {
            // Every table in the source config must have a runtime row with the same name; the
            // first match is used, and if none exists get(0) throws IndexOutOfBoundsException.
            // Output order therefore follows the source config, not the runtime rows.
            ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profileRuntimeToTableEntities
                    .stream()
                    .filter(runtimeToTableEntity -> runtimeToTableEntity.getTableName().equals(tableOrder.getName()))
                    .collect(Collectors.toList())
                    .get(0);

            TableSummary tableSummary = new TableSummary();
            tableSummary.setTableName(profileRuntimeToTableEntity.getTableName());

            List<TableStatisticsEntity> availableStatsList = statisticsManager.fetchAvailableStatisticsForTable(profileRunId, modelName, profileRuntimeToTableEntity.getTableName());
            for (TableStatisticsEntity tableStatisticsEntity : availableStatsList) {
                // Only the RowLevelCompleteness table statistic feeds the summary; each matching
                // entry's results are added to completenessKPI and its total record count is set
                // in turn.
                if (tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.RowLevelCompleteness.toString())) {
                    AggregationResults completenessKPI = tableStatisticsEntity.getAggregationResults();
                    tableSummary.getCompletenessKPI().addResults(completenessKPI.getResults());
                    tableSummary.getCompletenessKPI().setTotalRecordCount(completenessKPI.getTotalRecordCount());
                }
            }
            SourceConfig sourceConfig = profileEntity.getSourceConfig();
            // Looks the table up by name again to count its configured columns, taking the record
            // count from the runtime row, and stops at the first name match.
            for (Table table : sourceConfig.getTables()) {
                if (profileRuntimeToTableEntity.getTableName().equals(table.getName())) {
                    tableSummary.setNumOfColumns(table.getColumns().size());
                    tableSummary.setNumOfRecords(profileRuntimeToTableEntity.getRecordsProcessed());
                    break;
                }
            }
            tableSummaries.add(tableSummary);
        }
        return tableSummaries;
    }

    /**
     * Returns the source config's table list as is; its order decides the order of
     * fetchSummaryForModel's results.
     */
    private List<Table> getTablesInOrder(ProfileEntity profileEntity) {
        return profileEntity.getSourceConfig().getTables();
    }

    private ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) {
        return this.profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
    }

    private List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName) {
        return this.profilerRuntimePersistenceManager.getProfilerRuntimeTableEntities(profileRunId, modelName);
    }

    /**
     * Gathers the scalar values for one statistics entry. Max, Min, Avg, Variance and Stddev are
     * read from the entry's results under fixed keys and stored under the aggregator type's name.
     * A text rule pattern frequency statistic instead stores its number of result entries under
     * its statistics ID. Every check also requires the entry's column name to equal the column's
     * name, so an entry that matches none yields an empty map.
     */
    private Map<String, Object> populateOtherStats(Field column, ColumnStatisticsEntity availableStatistics) {
        Map<String, Object> stats = new HashMap<>();

        if (StringUtils.equals(AggregatorType.Max.toString(), availableStatistics.getAggregatorType())
                && availableStatistics.getColumnName().equals(column.getName())) {
            // A missing result key puts a null value under Max rather than skipping it.
            stats.put(AggregatorType.Max.toString(), availableStatistics.getAggregationResults().getResults().get("pb.metadata.profiling.server.stats.max"));
        }

        if (StringUtils.equals(AggregatorType.Min.toString(), availableStatistics.getAggregatorType())
                && availableStatistics.getColumnName().equals(column.getName())) {
            stats.put(AggregatorType.Min.toString(), availableStatistics.getAggregationResults().getResults().get("pb.metadata.profiling.server.stats.min"));
        }

        if (StringUtils.equals("pb.metadata.profiling.server.stats.textrulepatternfrequency", availableStatistics.getStatisticsName())
                && availableStatistics.getColumnName().equals(column.getName())) {
            // Stores a count, not the patterns: a result map with three pattern entries gives the
            // value 3 under this entry's statistics ID.
            stats.put(availableStatistics.getStatisticsID(), availableStatistics.getAggregationResults().getResults().size());
        }

        if (StringUtils.equals(AggregatorType.Avg.toString(), availableStatistics.getAggregatorType())
                && availableStatistics.getColumnName().equals(column.getName())) {
            stats.put(AggregatorType.Avg.toString(), availableStatistics.getAggregationResults().getResults().get("pb.metadata.profiling.server.stats.avg"));
        }

        if (StringUtils.equals(AggregatorType.Variance.toString(), availableStatistics.getAggregatorType())
                && availableStatistics.getColumnName().equals(column.getName())) {
            stats.put(AggregatorType.Variance.toString(), availableStatistics.getAggregationResults().getResults().get("pb.metadata.profiling.server.stats.variance"));
        }

        if (StringUtils.equals(AggregatorType.Stddev.toString(), availableStatistics.getAggregatorType())
                && availableStatistics.getColumnName().equals(column.getName())) {
            stats.put(AggregatorType.Stddev.toString(), availableStatistics.getAggregationResults().getResults().get("pb.metadata.profiling.server.stats.stdev"));
        }

        return stats;
    }

    /**
     * True when the entry's aggregator type is any of the four outlier types; no column name is
     * checked here, so the caller does that.
     */
    private boolean isContainsOutliers(ColumnStatisticsEntity availableStatistics) {
        boolean isOutlier = false;
        if (StringUtils.equals(AggregatorType.NumericOutlier.toString(), availableStatistics.getAggregatorType())
                || StringUtils.equals(AggregatorType.FrequencyOutlier.toString(), availableStatistics.getAggregatorType())
                || StringUtils.equals(AggregatorType.DataTypeOutlier.toString(), availableStatistics.getAggregatorType())
                || StringUtils.equals(AggregatorType.SemanticTypeOutlier.toString(), availableStatistics.getAggregatorType())) {
            isOutlier = true;
        }

        return isOutlier;
    }

    private List<ColumnSummary> fetchColumnSummaryForTable(long profileRunId, String modelName, String tableName, SourceConfig sourceConfig) throws ProfilingException {

        List<ColumnSummary> columnSummaries = new LinkedList<>();
        // Columns of every source table whose name equals tableName, flattened into one list; if
        // no table matches, the list is empty and so is the returned summary list.
        List<Field> columns = sourceConfig.getTables()
                .stream()
                .filter(table -> tableName.equals(table.getName()))
                .flatMap(table -> table.getColumns().stream())
                .collect(Collectors.toList());
        // Each column gets its own statistics lookup, and the summary list keeps the source
        // config's column order.
        for (Field column : columns) {
            ColumnSummary columnSummary = new ColumnSummary();
            columnSummary.setColumnName(column.getName());
            columnSummary.setColumnType(column.getType());
            // Other stats from all of this column's statistics entries are merged here; a later
            // entry with the same key overwrites an earlier one.
            Map<String, Object> otherStats = new HashMap<>();
            List<ColumnStatisticsEntity> availableStatisticsList = statisticsManager.fetchAvailableStatisticsForColumn(profileRunId, modelName, tableName, column.getName());
            for (ColumnStatisticsEntity availableStatistics : availableStatisticsList) {
                // Completeness and uniqueness match on the profiling store field name, while
                // outliers, regex and the other stats match on the column name.
                if (StringUtils.equals(AggregatorType.Completeness.toString(), availableStatistics.getAggregatorType())
                        && availableStatistics.getProfilingStoreFieldName().equals(column.getName())) {
                    AggregationResults completenessKPI = availableStatistics.getAggregationResults();
                    columnSummary.getCompletenessKPI().addResults(completenessKPI.getResults());
                    columnSummary.getCompletenessKPI().setTotalRecordCount(completenessKPI.getTotalRecordCount());
                }
                // The detected type is the result key with the highest count. The comparison is
                // strict, so on a tie the first key met in iteration order wins. Every value must
                // be an Integer, or the cast throws ClassCastException. For example {Email=5,
                // Phone=9} gives Phone with 9. This branch does not check the column name.
                if (StringUtils.equals(AggregatorType.SemanticTypeAggregator.toString(), availableStatistics.getAggregatorType())) {
                    AggregationResults detectedTypeKPI = availableStatistics.getAggregationResults();
                    int maxCount = 0;
                    String detectedDataType = "";
                    for (Map.Entry<String, Object> result : detectedTypeKPI.getResults().entrySet()) {
                        if ((int) result.getValue() > maxCount) {
                            maxCount = (int) result.getValue();
                            detectedDataType = result.getKey();
                        }
                    }

                    // An empty result map, or one whose counts are all 0 or less, leaves the name
                    // empty, so nothing is added to detectedTypeKPI.
                    if (!detectedDataType.equals("")) {
                        Map<String, Object> result = new HashMap<>();
                        result.put(detectedDataType, maxCount);
                        columnSummary.getDetectedTypeKPI().addResults(result);
                        columnSummary.getDetectedTypeKPI().setTotalRecordCount(detectedTypeKPI.getTotalRecordCount());
                    }

                }
                if (StringUtils.equals(AggregatorType.Unique.toString(), availableStatistics.getAggregatorType())
                        && availableStatistics.getProfilingStoreFieldName().equals(column.getName())) {
                    AggregationResults uniqueKPI = availableStatistics.getAggregationResults();
                    columnSummary.getUniquenessKPI().addResults(uniqueKPI.getResults());
                    columnSummary.getUniquenessKPI().setTotalRecordCount(uniqueKPI.getTotalRecordCount());
                }

                if (isContainsOutliers(availableStatistics) && availableStatistics.getColumnName().equals(column.getName())) {
                    columnSummary.setContainsOutliers(true);
                }

                if (StringUtils.equals(AggregatorType.RegexFrequency.toString(), availableStatistics.getAggregatorType())
                        && availableStatistics.getColumnName().equals(column.getName())) {
                    columnSummary.setContainsRegex(true);
                }

                // The candidate key flag is read from the isCandidateKey result's string form.
                // Only a case-insensitive "true" gives true, and a missing result throws
                // NullPointerException on toString. No column name check is made.
                if (StringUtils.equals(AggregatorType.SingleKey.toString(), availableStatistics.getAggregatorType())) {
                    AggregationResults keyAnalysisResults = availableStatistics.getAggregationResults();
                    columnSummary.setCandidateKey(Boolean.parseBoolean(keyAnalysisResults.getResult("isCandidateKey").toString()));
                }

                // Max, Min, Avg, StdDev, Variance, # of text rule patterns
                Map<String, Object> stats = populateOtherStats(column, availableStatistics);
                for (Map.Entry<String, Object> stat : stats.entrySet()) {
                    otherStats.put(stat.getKey(), stat.getValue());
                }
            }
            columnSummary.setOtherStats(otherStats);
            columnSummaries.add(columnSummary);
        }

        return columnSummaries;
    }

}
