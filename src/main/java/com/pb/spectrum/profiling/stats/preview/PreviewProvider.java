package com.pb.spectrum.profiling.stats.preview;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.List;

/**
 * 
 * <p>
 * Provides methods to fetch incorrect records or details for a specific aggregator result.
 * </p>
 */
@RemoteManager(beanName = "PROF.PreviewManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface PreviewProvider
{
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
    public PreviewResults getColumnPreview(ColumnStatisticsEntity columnStatisticsEntity, List<String> requiredFields,
            String profileTableRuntimeId, String profileJobId, String columnName, String value, String valueType, int from, int to, List<String> values) throws ProfilingException;
    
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
    public PreviewResults getTablePreview(Statistics statistics, List<String> requiredFields,
            String profileTableRuntimeId, String tableName, String value, String valueType, int from, int to, boolean isVirtualColumn) throws ProfilingException;
}
