/*
 * Serves stored profiling statistics for a profile run at column, table and model level, and
 * persists newly computed ones. Each lookup first resolves the run's table runtime entity through
 * the runtime persistence manager, then queries the column, virtual-column or table persistence
 * manager by that table runtime id. The public fetches check READ permission on the profile
 * configuration before delegating to "FromTableEntity" variants, which make no check. StatsInfo
 * lists for the UI take chart types from a static aggregator-to-chart map and group-name keys from
 * a rules map loaded once from the deployment provider. Previews collect the field names from the
 * profile's source config and service mappings, and reach the preview provider only when the run
 * has an index.
 */
package com.pb.spectrum.profiling.stats;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.MapObjectRuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.Mapping;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ServiceConfiguration;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProvider;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistenceManager;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsPersistenceManager;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfileTableJobEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.stats.preview.PreviewProvider;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StatisticsManagerImpl implements StatisticsManager {

    /**
     * Maps the string form of each aggregator type, extended types included, to the chart the UI
     * draws. Lookups use TableStatisticsEntity.getAggregatorType() or AggregatorType.toString(),
     * so keys must match those strings exactly. Double-brace initialization makes this an
     * anonymous HashMap subclass that is filled once when the class loads. A table statistic whose
     * type has no entry here makes get return null, and the toString call that follows then
     * throws.
     */
    private static Map<String, ChartsType> aggregatorTypeToChart = new HashMap<String, ChartsType>() {
        {
            put(AggregatorType.Avg.toString(), ChartsType.Widget);
            put(AggregatorType.Stddev.toString(), ChartsType.Widget);
            put(AggregatorType.Max.toString(), ChartsType.Widget);
            put(AggregatorType.Min.toString(), ChartsType.Widget);
            put(AggregatorType.Variance.toString(), ChartsType.Widget);
            put(AggregatorType.Frequency.toString(), ChartsType.Frequency);
            put(AggregatorType.Completeness.toString(), ChartsType.Donut);
            put(AggregatorType.Unique.toString(), ChartsType.StackedDonut);
            put(AggregatorType.CharacterCategory.toString(), ChartsType.MultipleBarChart);
            put(AggregatorType.RegexFrequency.toString(), ChartsType.Frequency);
            put(AggregatorType.TextPatternFrequency.toString(), ChartsType.TextPattern);
            put(AggregatorType.ValidityAggregator.toString(), ChartsType.Donut);
            put(AggregatorType.FrequencyBreakDown.toString(), ChartsType.StackedFrequency);
            put(ExtendedAggregatorType.RowLevelCompleteness.toString(), ChartsType.Donut);
            put(ExtendedAggregatorType.RowLevelNullCountFrequency.toString(), ChartsType.Frequency);
            put(AggregatorType.DateHistogram.toString(), ChartsType.Histogram);
            put(AggregatorType.Histogram.toString(), ChartsType.Histogram);
            put(AggregatorType.Percentile.toString(), ChartsType.Percentile);
            put(AggregatorType.FrequencyOutlier.toString(), ChartsType.Grid);
            put(AggregatorType.NumericOutlier.toString(), ChartsType.Grid);
            put(ExtendedAggregatorType.TableLevelOutlier.toString(), ChartsType.Grid);
            put(ExtendedAggregatorType.TableLevelDuplicateRecords.toString(), ChartsType.Accordion);
            put(AggregatorType.DataTypeDetector.toString(), ChartsType.Widget);
            put(AggregatorType.SemanticTypeOutlier.toString(), ChartsType.Grid);
            put(ExtendedAggregatorType.TableLevelKeyStatisticsAggregator.toString(), ChartsType.Grid);
              }
    };

    private ColumnStatisticsPersistenceManager columnStatisticsPersistenceManager;
    private VirtualColumnStatisticsPersistenceManager virtualColumnStatisticsPersistenceManager;
    private ProductSecurityManager productSecurityManager;
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private TableStatisticsPersistenceManager tableStatisticsPersistenceManager;
    private RulesDeploymentProvider rulesDeploymentProvider;
    private PreviewProvider previewProvider;

    /**
     * Three levels of keys: rule name, then statistics name, then group-name key. getGroupName
     * fills it on first use from the deployment provider, and it is reused for the life of this
     * instance.
     */
    private Map<String, Map<String, String>> statisticsGroupNameMap;

    /**
     * Collaborators arrive by setter injection. The methods below use them without null checks, so
     * all seven must be set before the first call.
     */
    public void setRulesDeploymentProvider(RulesDeploymentProvider rulesDeploymentProvider) {
        this.rulesDeploymentProvider = rulesDeploymentProvider;
    }

    public void setPreviewProvider(PreviewProvider previewProvider) {
        this.previewProvider = previewProvider;
    }

    public void setVirtualColumnStatisticsPersistenceManager(VirtualColumnStatisticsPersistenceManager virtualColumnStatisticsPersistenceManager) {
        this.virtualColumnStatisticsPersistenceManager = virtualColumnStatisticsPersistenceManager;
    }

    public void setTableStatisticsPersistenceManager(TableStatisticsPersistenceManager tableStatisticsPersistenceManager) {
        this.tableStatisticsPersistenceManager = tableStatisticsPersistenceManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setColumnStatisticsPersistenceManager(ColumnStatisticsPersistenceManager columnStatisticsPersistenceManager) {
        this.columnStatisticsPersistenceManager = columnStatisticsPersistenceManager;
    }

    @Override
    public AggregationResults fetchColumnLevelStatistics(long profileRunId, String modelName, String tableName, String columnName, String statsId) throws ProfilingException {

        // The sentinel id returns a placeholder result without touching storage. statsId must be
        // non-null, because isEmpty is called on it first.
        if (!statsId.isEmpty() && "No_Data_Stats_Id".equals(statsId)) {
            return ProfilerCommonUtil.getNoDataAggregationResult();
        }

        // The table runtime id of this run/model/table pair scopes the column lookup to one
        // profiled table.
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        ColumnStatisticsEntity columnStatisticsEntity = columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName,
                statsId);

        // The stored JSON is rebuilt into AggregationResults with an empty first argument. The
        // suggestions flag is then worked out from the same entity by the persistence manager.
        AggregationResults profilingResults = ResultsFactory.getProfilingResults("", columnStatisticsEntity.getStatisticsAsJSON());
        profilingResults.setContainsSuggestions(columnStatisticsPersistenceManager.containsSuggestions(columnStatisticsEntity));

        return profilingResults;
    }

    @Override
    public void storeStats(List<Statistics> columnStatisticsList) {
        for (Statistics statistics : columnStatisticsList) {
            if (statistics instanceof ColumnStatisticsEntity) {
                columnStatisticsPersistenceManager.persistStatistics((ColumnStatisticsEntity) statistics);
            } else if (statistics instanceof VirtualColumnStatisticsEntity) {
                virtualColumnStatisticsPersistenceManager.persistStatistics((VirtualColumnStatisticsEntity) statistics);
            } else if (statistics instanceof TableStatisticsEntity) {
                tableStatisticsPersistenceManager.persistStatistics((TableStatisticsEntity) statistics);
            }
        }
    }
    @Override
    public List<ColumnStatisticsEntity> fetchAvailableStatisticsForColumn(long profileRunId, String modelName, String tableName,
                                                                          String columnName) throws ProfilingException {

        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        // When the run, model or table has no runtime entry, the result is an empty list rather
        // than an exception.
        if (null != profileRuntimeToTableEntity) {

            return columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(),
                    columnName);
        }
        return new ArrayList<>();
    }

    /**
     * Scans every job of the table for one whose column list contains columnName. The break leaves
     * only the inner loop, so the scan goes on, and when several jobs list the column the last one
     * scanned is returned. The result is null when no job lists it.
     */
    private ProfileTableJobEntity getTargetJobEntity(ProfileRuntimeToTableEntity profileRuntimeToTableEntity, String columnName) {
        List<ProfileTableJobEntity> profileTableJobEntities = profilerRuntimePersistenceManager.getTableJobEntities(profileRuntimeToTableEntity);
        ProfileTableJobEntity targetProfileTableJobEntity = null;

        for (ProfileTableJobEntity profileTableJobEntity : profileTableJobEntities) {
            List<Field> columns = profileTableJobEntity.getColumns();

            for (Field column : columns) {
                if (columnName.equals(column.getName())) {
                    targetProfileTableJobEntity = profileTableJobEntity;
                    break;
                }
            }
        }
        return targetProfileTableJobEntity;
    }

    @Override
    public StatsInfoWithProperties fetchStatsInfoListForColumn(long profileRunId, String modelName, String tableName, String columnName) throws ProfilingException {

        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);

        StatsInfoWithProperties statsInfoWithProperties = new StatsInfoWithProperties();

        // When the run, model or table has no runtime entry, the result is a
        // StatsInfoWithProperties with no list set.
        if (null != profileRuntimeToTableEntity) {

            List<ColumnStatisticsEntity> columnStatisticsEntityList = columnStatisticsPersistenceManager.fetchStatistics(
                    profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName);
            List<StatsInfo> statsInfoList = new ArrayList<>();

            for (ColumnStatisticsEntity columnStatisticsEntity : columnStatisticsEntityList) {
                // The group name comes from the deployed rules map, keyed by rule and statistic
                // name. The chart type is the one stored on the entity, not one from
                // aggregatorTypeToChart.
                StatsInfo statsInfo = getStatsInfo(columnStatisticsEntity.getRuleName(), columnStatisticsEntity);
                statsInfo.setChartType(columnStatisticsEntity.getChartType());
                statsInfoList.add(statsInfo);
            }

            // A column with no statistics gets one placeholder entry in the column default group,
            // so the list is never empty.
            if (statsInfoList.size() == 0) {
                statsInfoList.add(ProfilerCommonUtil.getNoDataStatsInfo("pb.metadata.profiling.server.stats.groupname.columndefaultgroupname"));
            }

            statsInfoWithProperties.setStatsInfoList(statsInfoList);
            return statsInfoWithProperties;
        }

        return statsInfoWithProperties;
    }

    @Override
    public AggregationResults fetchTableLevelStatistics(long profileRunId, String modelName, String tableName, String statsId) throws ProfilingException {

        // Same sentinel short-circuit as for column statistics; statsId must be non-null here too.
        if (!statsId.isEmpty() && "No_Data_Stats_Id".equals(statsId)) {
            return ProfilerCommonUtil.getNoDataAggregationResult();
        }


        // statsId may name either a table statistic or a virtual-column statistic. The table store
        // is tried first. Any ProfilingException on that path leads to the virtual-column lookup,
        // which repeats the permission check and whose own exception reaches the caller.
        Statistics statistics;
        try {
            statistics = fetchTableStatisticsEntity(profileRunId, modelName, tableName, statsId);
        } catch (ProfilingException pe) {
            statistics = fetchVirtualColumnStatisticsEntity(profileRunId, modelName, tableName, statsId);
        }
        return statistics.getAggregationResults();
    }

    @Override
    public AggregationResults fetchTableLevelStatisticsFromTableEntity(long profileRunId, String modelName, String tableName, String statsId) throws ProfilingException {

        // The literal is the receiver of equals, so a null statsId skips this branch and goes on
        // to the lookups.
        if ("No_Data_Stats_Id".equals(statsId)) {
            return ProfilerCommonUtil.getNoDataAggregationResult();
        }


        // Same table-then-virtual fallback, but through the FromTableEntity variants, so neither
        // path checks permission.
        Statistics statistics;
        try {
            statistics = fetchTableStatisticsEntityFromTableEntity(profileRunId, modelName, tableName, statsId);
        } catch (ProfilingException pe) {
            statistics = fetchVirtualColumnStatisticsEntityFromTableEntity(profileRunId, modelName, tableName, statsId);
        }
        return statistics.getAggregationResults();
    }


    @Override
    public VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntity(long profileRunId, String modelName, String tableName,
                                                                     String statsId) throws ProfilingException {
        // READ permission on "Metadata Insights.Profile" is checked against the profile
        // configuration's name before delegating. The run must exist, because its configuration is
        // dereferenced.
        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);
        return fetchVirtualColumnStatisticsEntityFromTableEntity(profileRunId, modelName, tableName, statsId);
    }

    /**
     * Public, with no permission check: it resolves the table runtime id and fetches the
     * virtual-column statistic by id. Callers on this path must check access themselves.
     */
    public VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntityFromTableEntity(long profileRunId, String modelName, String tableName,
                                                                                    String statsId) throws ProfilingException {

        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        return virtualColumnStatisticsPersistenceManager.fetchStatisticsByStatId(profileRuntimeToTableEntity.getProfileTableRuntimeId(), statsId);
    }


    @Override
    public List<TableStatisticsEntity> fetchAvailableStatisticsForTable(long profileRunId, String modelName, String tableName) throws ProfilingException {

        // Returns every table-level statistic stored for the table runtime, with no permission
        // check and no virtual-column statistics.
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);

        return tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
    }

    @Override
    public TableStatisticsEntity fetchTableStatisticsEntity(long profileRunId, String modelName, String tableName, String statsId) throws ProfilingException {
        // Same permission check as the virtual-column fetch, done before the unchecked lookup.
        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);
        return fetchTableStatisticsEntityFromTableEntity(profileRunId, modelName, tableName, statsId);
    }

    /**
     * Unchecked lookup, shared by fetchTableStatisticsEntity and
     * fetchTableLevelStatisticsFromTableEntity.
     */
    private TableStatisticsEntity fetchTableStatisticsEntityFromTableEntity(long profileRunId, String modelName, String tableName, String statsId) throws ProfilingException {
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        return tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), statsId);
    }


    @Override
    public StatsInfoWithProperties fetchStatsInfoListForTable(long profileRunId, String modelName, String tableName) throws ProfilingException {

        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);

        List<TableStatisticsEntity> tableStatisticsEntityList = tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
        List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntityList = virtualColumnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
        List<StatsInfo> statsInfoList = new ArrayList<>();

        // Table statistics get their chart type and group from their aggregator type or id, not
        // from the rules map.
        for (TableStatisticsEntity tableStatisticsEntity : tableStatisticsEntityList) {
            StatsInfo statsInfo = new StatsInfo();
            statsInfo.setId(tableStatisticsEntity.getStatisticsID());
            statsInfo.setLabel(tableStatisticsEntity.getStatisticsName());

            // The malformed-records statistic is recognised by its computed id ("Internal Rule"
            // plus the Malformed value), not by its aggregator type. It is shown as a Pattern
            // chart in its own group.
            if (ProfilingUtil.getStatsID("Internal Rule", ExtendedAggregatorType.Malformed.getValue()).equals(tableStatisticsEntity
                    .getStatisticsID())) {
                statsInfo.setChartType(ChartsType.Pattern.toString());
                statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.tablemalformedgroupname");
            } else {
                statsInfo.setChartType(aggregatorTypeToChart.get(tableStatisticsEntity.getAggregatorType()).toString());
                // Row-level outliers and duplicate records each get their own group. Every other
                // table statistic goes to the table default group.
                if (tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.TableLevelOutlier.getValue())) {
                    statsInfo.setGroupName("pb.metadata.profiling.server.stats.rowleveloutlieranalysis");
                } else if (tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.TableLevelDuplicateRecords.getValue())) {
                    statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.tableduplicaterecordsgroupname");
                } else {
                    statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.tabledefaultgroupname");
                }
            }

            statsInfoList.add(statsInfo);
        }

        // Virtual-column statistics are added after the table ones. Each is grouped through the
        // rules map and keeps its stored chart type.
        for (VirtualColumnStatisticsEntity virtualColumnStatisticsEntity : virtualColumnStatisticsEntityList) {
            StatsInfo statsInfo = getStatsInfo(virtualColumnStatisticsEntity.getRuleName(), virtualColumnStatisticsEntity);
            statsInfo.setChartType(virtualColumnStatisticsEntity.getChartType());
            statsInfoList.add(statsInfo);
        }


        // The placeholder is added only when nothing landed in the table default group. A table
        // holding only malformed, outlier or duplicate statistics therefore still gets a no-data
        // entry in the default group. Every entry needs a non-null group name here, because equals
        // is called on it.
        if (statsInfoList.stream().filter(statsInfo -> statsInfo.getGroupName()
                .equals("pb.metadata.profiling.server.stats.groupname.tabledefaultgroupname")).collect(Collectors.toList()).size() == 0) {
            statsInfoList.add(ProfilerCommonUtil.getNoDataStatsInfo("pb.metadata.profiling.server.stats.groupname.tabledefaultgroupname"));
        }

        StatsInfoWithProperties statsInfoWithProperties = new StatsInfoWithProperties();
        statsInfoWithProperties.setStatsInfoList(statsInfoList);
        return statsInfoWithProperties;
    }

    /**
     * Used for column and virtual-column lists. It sets id, label and group and leaves the chart
     * type to the caller.
     */
    private StatsInfo getStatsInfo(String ruleName, Statistics statistics) {
        StatsInfo statsInfo = new StatsInfo();
        statsInfo.setId(statistics.getStatisticsID());
        statsInfo.setLabel(statistics.getStatisticsName());

        String groupName = getGroupName(ruleName, statistics.getStatisticsName());
        statsInfo.setGroupName(groupName);

        return statsInfo;
    }

    /**
     * The first call loads the map under a lock on this instance and checks again inside the lock,
     * so concurrent first calls load it once. ruleName must be a key of the map, because the inner
     * get is called on its value. An unknown statistics name yields null.
     */
    private String getGroupName(String ruleName, String statisticsName) {
        if (null == statisticsGroupNameMap) {
            synchronized (this) {
                if (null == statisticsGroupNameMap) {
                    statisticsGroupNameMap = rulesDeploymentProvider.getStatisticsGroupNameMap();
                }
            }
        }

        return statisticsGroupNameMap.get(ruleName).get(statisticsName);
    }

    @Override
    public StatsInfoWithProperties fetchStatsInfoListForModel(long profileRunId, String modelName) throws ProfilingException {
        // Exactly one entry is returned whichever branch runs.
        List<StatsInfo> statsInfoList = new ArrayList<>();
        StatsInfo statsInfo = new StatsInfo();
        // Passing "" as statsName skips the sentinel branch, so this call also enforces READ
        // permission and sums completeness over every table of the model.
        AggregationResults aggregationResults = fetchModelLevelStatistics(profileRunId, modelName, "");
        // A model where any table processed at least one row gets a completeness entry, drawn as a
        // Donut since Completeness maps to Donut, with the completeness key as its label and
        // inside its id. A model with a total of 0 gets the no-data placeholder.
        if (aggregationResults.getTotalRecordCount() > 0) {
            statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.modeldefaultgroupname");
            statsInfo.setChartType(aggregatorTypeToChart.get(AggregatorType.Completeness.toString()).toString());
            statsInfo.setLabel("pb.metadata.profiling.server.stats.completeness");
            statsInfo.setId(ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.completeness"));
            statsInfoList.add(statsInfo);
        } else {
            statsInfoList.add(ProfilerCommonUtil.getNoDataStatsInfo("pb.metadata.profiling.server.stats.groupname.modeldefaultgroupname"));
        }

        StatsInfoWithProperties statsInfoWithProperties = new StatsInfoWithProperties();
        statsInfoWithProperties.setStatsInfoList(statsInfoList);
        return statsInfoWithProperties;
    }


    @Override
    public AggregationResults fetchModelLevelStatistics(long profileRunId, String modelName, String statsName) throws ProfilingException {

        if (!statsName.isEmpty() && "No_Data_Stats_Id".equals(statsName)) {
            return ProfilerCommonUtil.getNoDataAggregationResult();
        }


        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);

        // Row-level completeness is rolled up across every table profiled for this model in the
        // run.
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = getProfilerRuntimeTableEntities(profileRunId, modelName);

        AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        long totalRecordsProcessed = 0;
        long completeCount = 0;
        long incompleteCount = 0;
        for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {

            List<TableStatisticsEntity> tableStatisticsEntityList = tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
            // Only the first RowLevelCompleteness statistic of each table counts, because the
            // break ends that table's scan. Example: table A with total 100, complete 80 and
            // incomplete 20, plus table B with 50, 50 and 0, gives 150, 130 and 20. A table
            // without such a statistic adds nothing. Reading through Number accepts either Integer
            // or Long results.
            for (TableStatisticsEntity tableStatisticsEntity : tableStatisticsEntityList) {
                if (tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.RowLevelCompleteness.toString())) {
                    totalRecordsProcessed += tableStatisticsEntity.getAggregationResults().getTotalRecordCount();
                    completeCount += ((Number) tableStatisticsEntity.getAggregationResults().getResult("Complete Rows")).longValue();
                    incompleteCount += ((Number) tableStatisticsEntity.getAggregationResults().getResult("Incomplete Rows")).longValue();
                    break;
                }
            }
        }
        // The result uses the same "Complete Rows" and "Incomplete Rows" keys it reads, so it has
        // the same shape as a table's row-level completeness.
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.modellevelcompleteness");
        aggregationResults.setTotalRecordCount(totalRecordsProcessed);
        aggregationResults.addResult("Complete Rows", completeCount);
        aggregationResults.addResult("Incomplete Rows", incompleteCount);

        return aggregationResults;
    }

    @Override
    public StatsInfo getStatsInfo(ColumnStatisticsEntity columnStatisticsEntity) {
        StatsInfo statsInfo = new StatsInfo();
        statsInfo.setId(columnStatisticsEntity.getStatisticsID());
        statsInfo.setLabel(columnStatisticsEntity.getStatisticsName());
        String groupName = getGroupName(columnStatisticsEntity.getRuleName(), columnStatisticsEntity.getStatisticsName());
        statsInfo.setGroupName(groupName);
        statsInfo.setChartType(columnStatisticsEntity.getChartType());
        return statsInfo;
    }

    @Override
    public PreviewResults getColumnPreview(long profileRunId, String modelName, String tableName, String columnName, String statsID,
                                           String value, String valueType, int from, int to, List<String> values) throws ProfilingException {

        // Previews need an index built for the run. With no run or no index, null is returned
        // before any permission check or statistics lookup.
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        // Return null unless the index exists
        if (profileRuntimeEntity != null && profileRuntimeEntity.isIndexExist()) {
            // The READ permission check happens inside this call.
            ColumnStatisticsEntity columnStatisticsEntity = fetchColumnStatisticsEntity(profileRunId, modelName, tableName, columnName, statsID);

            List<String> requiredFields = getRequiredFields(columnStatisticsEntity, profileRunId, tableName);

            ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
            // The job id stays null when no job of the table lists the column, and is passed to
            // the provider as it is.
            ProfileTableJobEntity profileTableJobEntity = getTargetJobEntity(profileRuntimeToTableEntity, columnName);
            String profileJobId = null;

            if (null != profileTableJobEntity) {
                profileJobId = profileTableJobEntity.getProfileJobId();
            }

            return previewProvider.getColumnPreview(columnStatisticsEntity, requiredFields, profileRuntimeToTableEntity.getProfileTableRuntimeId(), profileJobId, columnName, value, valueType, from, to, values);
        }
        return null;
    }

    @Override
    public PreviewResults getTablePreview(long profileRunId, String modelName, String tableName, String statsID, String value, String valueType, int from, int to) throws ProfilingException {
        // Records which store supplied the statistic, and is passed to the provider with it.
        boolean isVirtualColumn = false;
        Statistics statistics;
        // This lookup sits outside the wrapping try, so its ProfilingException reaches the caller
        // unwrapped. It also runs before the index check, so permission is checked even when the
        // result will be null.
        try {
            statistics = fetchTableStatisticsEntity(profileRunId, modelName, tableName, statsID);
        } catch (ProfilingException pe) {
            statistics = fetchVirtualColumnStatisticsEntity(profileRunId, modelName, tableName, statsID);
            isVirtualColumn = true;
        }

        // Any exception in the preview step, checked or unchecked, is rethrown wrapped in a
        // ProfilingException.
        try {
            ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
            // Return null unless the index exists
            if (profileRuntimeEntity == null || !profileRuntimeEntity.isIndexExist()) {
                return null;
            }

            List<String> requiredFields = getRequiredFields(statistics, profileRunId, tableName);
            ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);

            return previewProvider.getTablePreview(statistics, requiredFields, profileRuntimeToTableEntity.getProfileTableRuntimeId(),
                    tableName, value, valueType, from, to, isVirtualColumn);

        } catch (Exception e) {
            throw new ProfilingException(e);
        }
    }

    @Override
    public ColumnStatisticsEntity fetchColumnStatisticsEntity(long profileRunId, String modelName, String tableName, String columnName, String statsId) throws ProfilingException {

        // The permission check runs before the table runtime is resolved and the column statistic
        // is fetched.
        ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
        productSecurityManager.checkPermission(profileRuntimeEntity.getProfileConfiguration().getName(), "Metadata Insights.Profile", ProductSecurityPermission.READ);

        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        return columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName, statsId);
    }

    private ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) {
        return profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
    }

    private ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(long profileRunId, String modelName, String tableName) {
        return profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
    }

    private List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName) {
        return profilerRuntimePersistenceManager.getProfilerRuntimeTableEntities(profileRunId, modelName);
    }

    /**
     * Builds the list of field names handed to the preview provider.
     */
    private List<String> getRequiredFields(Statistics statistics, long profileRunId, String tableName) {
        List<String> columnNames;
        // The malformed-records statistic uses the fixed key set of PROF_MALFORMED_RECORDS_MAP, in
        // that map's iteration order, instead of the table's columns.
        if (ProfilingUtil.getStatsID("Internal Rule", ExtendedAggregatorType.Malformed.getValue()).equals(statistics.getStatisticsID())) {
            // For malformed statistics
            columnNames = new ArrayList<>(ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.keySet());
        } else {
            ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
            ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
            SourceConfig sourceConfig = profileEntity.getSourceConfig();
            // For others
            columnNames = sourceConfig.getTables().stream()
                    .filter(table -> tableName.equals(table.getName()))
                    .flatMap(table -> table.getColumns().stream().map(Field::getName)).collect(Collectors.toList());
            // Service output fields are added after the source columns.
            columnNames = getVirtualFields(profileEntity, tableName, columnNames);
        }
        return columnNames;
    }

    /**
     * Adds to fields in place and returns the same list. Only the first service configuration
     * whose filename equals tableName, ignoring case, is used. For each of its mappings, each
     * selected output field adds servicename~name with dots replaced by underscores, and then
     * servicename~Errors is added. Example: mapping S with selected field x.y and unselected field
     * z adds "S~x_y", then "S~Errors".
     */
    private List<String> getVirtualFields(ProfileEntity profileEntity, String tableName, List<String> fields) {
        List<ServiceConfiguration> serviceConfiguration = getServiceConfiguration(profileEntity);
        if (serviceConfiguration != null) {
            serviceConfiguration.stream()
                    .filter(configuration -> configuration.getFilename().equalsIgnoreCase(tableName))
                    .limit(1).flatMap(configuration -> configuration.getMapping().stream()).forEach((Mapping mapping) -> {
                mapping.getServiceoutputfields().stream()
                        .filter(outputField -> outputField.isSelected())
                        .forEach(field -> fields.add(mapping.getServicename() + "~" + field.getName().replace(".", "_")));
                fields.add(mapping.getServicename() + "~Errors");
            });
        }
        return fields;
    }

    private List<ServiceConfiguration> getServiceConfiguration(ProfileEntity profileEntity) {
        List<ServiceConfiguration> serviceConfiguration = null;
        // Service configurations sit under the "Prof_Spectrum_Service" rule's "ruleconfiguration"
        // option. A missing rule, a missing option or any other option type yields null, which
        // getVirtualFields treats as having no service fields.
        Map<String, RuleOptionValue> map = profileEntity.getRules().get("Prof_Spectrum_Service");
        if (map != null) {
            RuleOptionValue selectedMapobjectValue = map.get("ruleconfiguration");
            if (null != selectedMapobjectValue && selectedMapobjectValue instanceof MapObjectRuleOptionValue) {
                Map<String, List<ServiceConfiguration>> config = ((MapObjectRuleOptionValue) selectedMapobjectValue).getValue();
                serviceConfiguration = config.get("serviceconfiguration");
            }
        }
        return serviceConfiguration;
    }
}
