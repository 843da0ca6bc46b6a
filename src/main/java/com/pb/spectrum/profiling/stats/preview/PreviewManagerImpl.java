package com.pb.spectrum.profiling.stats.preview;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.results.ResultsGenerator;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.results.VirtualColumnResultGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Provides methods to fetch incorrect records or details for a specific aggregator result.
 * </p>
 * 
 * @see PreviewProvider
 */
public class PreviewManagerImpl implements PreviewManager
{
    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;
    
    /**
     * @param profilingDataStoreClientFactory The profilingDataStoreClientFactory to set.
     */
    public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory)
    {
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
    }
    
    /**
     * Fetches details for the specific column profiling statistic.
     * @param columnStatisticsEntity of the specific column profile aggregator record.
     * @param requiredFields Fields that preview results must contain.
     * @param profileTableRuntimeId Runtime profile Id for the table.
     * @param profileJobId Profile job Id of the table.
     * @param columnName column on which preview results should be fetched.
     * @param value for which records should be returned - either the LOV value for which incorrect values should be returned, or the 
     *            field value for which the field contributions should be returned.
     * @param valueType indicates whether the value is string, int or float.
     * @param from indicate from which record or contribution, in the result set, records should be returned - used for pagination.
     * @param to indicates up to which record or contribution are records to be returned.
     * @return Returns a list of preview results.
     */
    @Override
    public PreviewResults getColumnPreview(ColumnStatisticsEntity columnStatisticsEntity, List<String> requiredFields, String profileTableRuntimeId,
            String profileJobId, String columnName, String value, String valueType, int from, int to,
            List<String> values) throws ProfilingException
    {
        ColumnResultsGenerator columnResultsGenerator = new ColumnResultsGenerator();
        
        IndexConfiguration dataIndexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(profileTableRuntimeId);
        List<String> rowIds = new ArrayList<String>();
        
        // With a job id, the preview is built in two queries. Row ids are read from the job's
        // stats index, then the table's data index is read for those ids. Without a job id, only
        // the data index is queried.
        if(null != profileJobId)
        {
            IndexConfiguration statsIndexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(profileJobId);
            
            List<String> rowIdField = new ArrayList<String>();
            // Only the row id is requested from the stats index, because it is the only field used
            // from these results.
            rowIdField.add("_profile_row_id");
            
            // The same value, values and from/to range drive both requests, so the row ids match
            // the page the caller asked for.
            PreviewRequest previewRequest = buildPreviewRequest(columnStatisticsEntity, rowIdField, statsIndexConfiguration, columnName,
                    value, valueType, from, to, values);
            
            PreviewResults rowIdsResults = columnResultsGenerator.getPreview(getProfilingStoreClient(previewRequest), previewRequest);
            // A null result or a null result list leaves rowIds empty. getDataPreview is still
            // called with the empty list.
            if(null != rowIdsResults)
            {
                List<Map<String, Object>> results = rowIdsResults.getResults();
                if(null != results)
                {
                    for(Map<String, Object> result : results)
                    {
                        // Each row id must be stored as a String, otherwise this cast throws
                        // ClassCastException. A result without the field adds a null entry.
                        rowIds.add((String) result.get("_profile_row_id"));
                    }
                }
            }
            
            // The second request targets the table's data index with the caller's required fields,
            // not the row id field.
            previewRequest = buildPreviewRequest(columnStatisticsEntity, requiredFields, dataIndexConfiguration, columnName,
                    value, valueType, from, to, values);
            
            // Each getProfilingStoreClient call creates a new client, so this path uses two
            // clients, one per index.
            return columnResultsGenerator.getDataPreview(getProfilingStoreClient(previewRequest), previewRequest, rowIds);
        }
        else
        {
            PreviewRequest previewRequest = buildPreviewRequest(columnStatisticsEntity, requiredFields, dataIndexConfiguration, columnName,
                    value, valueType, from, to, values);
            return columnResultsGenerator.getPreview(getProfilingStoreClient(previewRequest), previewRequest);
        }
    }

    /**
     * Fetches details for the specific table profiling statistic.
     * @param statistics the table profiling statistic.
     * @param requiredFields Fields that preview results must contain.
     * @param profileTableRuntimeId Runtime profile Id for the table.
     * @param tableName table on which preview results should be fetched.
     * @param value for which records should be returned - either the LOV value for which incorrect values should be returned, or the 
     *            field value for which the field contributions should be returned.
     * @param valueType indicates whether the value is string, int or float.
     * @param from indicate from which record or contribution, in the result set, records should be returned - used for pagination.
     * @param to indicates up to which record or contribution are records to be returned.
     * @param isVirtualColumn whether the preview is for a virtual column.
     * @return Returns a list of preview results.
     */
    @SuppressWarnings("unchecked")
    @Override
    public PreviewResults getTablePreview(Statistics statistics, List<String> requiredFields, String profileTableRuntimeId,
            String tableName, String value, String valueType, int from, int to, boolean isVirtualColumn) throws ProfilingException
    {
        ResultsGenerator tableResultsGenerator = new TableResultsGenerator();
        
        IndexConfiguration indexConfiguration = getIndexConfigurationForTable(statistics, profileTableRuntimeId);
        
        // Table previews never filter by a list of values, so values is null here.
        PreviewRequest previewRequest = buildPreviewRequest(statistics, requiredFields, indexConfiguration, tableName,
                value, valueType, from, to, null);
        
        // Virtual columns use their own generator. The index is still the one chosen by
        // getIndexConfigurationForTable.
        if(isVirtualColumn)
        {
            VirtualColumnResultGenerator virtualColumnResultGenerator = new VirtualColumnResultGenerator();
            return virtualColumnResultGenerator.getPreview(getProfilingStoreClient(previewRequest), previewRequest);
        }
        
        return tableResultsGenerator.getPreview(getProfilingStoreClient(previewRequest), previewRequest);
    }

    /**
     * Selects the malformed records index for the malformed records statistic, otherwise the default index of the table.
     * @param statistics the table profiling statistic.
     * @param profileTableRuntimeId Runtime profile Id for the table.
     * @return the index configuration to read the preview from.
     */
    private IndexConfiguration getIndexConfigurationForTable(Statistics statistics, String profileTableRuntimeId)
    {
        IndexConfiguration indexConfiguration;
        // Only the malformed records statistic reads from the "prof_malformedrecords" index.
        // ProfilingDataStoreManagerImpl deletes an index with the same suffix, so the two names
        // must stay in step.
        if(ProfilingUtil.getStatsID("Internal Rule", 
                ExtendedAggregatorType.Malformed.getValue()).equals(statistics.getStatisticsID()))
        {
            indexConfiguration = ProfilingUtil.getIndexConfiguration(profileTableRuntimeId, 
                    "prof_malformedrecords");
        }
        else
        {
            indexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(profileTableRuntimeId);
        }
        return indexConfiguration;
    }
    
    /**
     * <p>
     * Builds the PreviewRequest object used to store all the inputs required for fetching the preview results
     * for a specific aggregator record.
     * </p>
     * @param statistics the profiling statistic to preview.
     * @param requiredFields Fields that preview results must contain.
     * @param indexConfiguration the index to read from.
     * @param previewFor Specifies whether previews are for a KPI or distribution
     * @param value for which records should be returned - either the LOV value for which incorrect values should be returned, or the 
     *            field value for which the field contributions should be returned.
     * @param valueType indicates whether the value is string, int or float.
     * @param from indicate from which record or contribution, in the result set, records should be returned - used for pagination.
     * @param to indicates up to which record or contribution are records to be returned.
     * 
     * @return A PreviewRequest object with all details preview results need.
     */
    private PreviewRequest buildPreviewRequest(Statistics statistics,
            List<String> requiredFields, IndexConfiguration indexConfiguration,
            String previewFor, String value, String valueType, int from, int to, List<String> values)
    {
        // previewFor is the column name for column previews and the table name for table previews.
        PreviewRequest previewRequest = new PreviewRequest();
        
        previewRequest.setPreviewFor(previewFor);
        // The store field name and aggregator type come from the statistic, not from the caller's
        // arguments, so they always describe the statistic being previewed.
        previewRequest.setFieldName(statistics.getProfilingStoreFieldName());
        previewRequest.setIndexConfiguration(indexConfiguration);
        previewRequest.setRequiredFields(requiredFields);
        previewRequest.setStatsName(statistics.getStatisticsName());
        previewRequest.setValue(value);
        previewRequest.setValues(values);
        previewRequest.setValueType(valueType);
        previewRequest.setFrom(from);
        previewRequest.setTo(to);
        previewRequest.setAggregatorType(statistics.getAggregatorType());
        // getAggregationResults() must not return null, or this line throws NullPointerException.
        previewRequest.setStatisticsOptions(statistics.getAggregationResults().getOptions());
        return previewRequest;
    }
    
    /**
     * Provides a ProfilingStoreClient.
     * @param previewRequest holds the index configuration of the ProfilingStoreClient to be returned.
     * @return a client for the request's index.
     */
    private ProfilingStoreClient getProfilingStoreClient(PreviewRequest previewRequest) throws ProfilingException
    {
        // The factory must be set through the setter before any preview is requested. A null
        // factory throws NullPointerException here, which is not a ProfilingException.
        return this.profilingDataStoreClientFactory.createESClient(previewRequest.getIndexConfiguration());
        
    }
}
