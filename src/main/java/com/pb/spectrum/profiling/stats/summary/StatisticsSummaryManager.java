package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

/**
 * <p>
 * StatisticsSummaryManager provides methods to fetch summary statistics related to a profile request for 
 * a table or model.
 * </p>
 */
public interface StatisticsSummaryManager
{
    /**
     * Fetches summary results for a profile run for a specific dataset.
     * 
     * @param profileRunId Runtime profile Id for the runId of the profiling run
     * @return List<ColumnSummary> list of summary results for a profiling run for a table.
     */
    List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName) throws ProfilingException;
    
    /**
     * Fetches summary results for a profile run for a specific dataset.
     * 
     * @param profileRunId Runtime profile Id for the runId of the profiling run
     * @param sourceConfig represents the source details of the dataset.
     * @return List<ColumnSummary> list of summary results for a profiling run for a table.
     */
    List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName,
            SourceConfig sourceConfig) throws ProfilingException;
    
    /**
     * Fetches summary results for a profile run for a model.
     * 
     * @param profileRunId Runtime profile Id for the runId of the profiling run
     * @param modelName The model for which profiling has to be run
     * @return List<TableSummary> list of summary results for a profiling run for a model.
     */
    List<TableSummary> fetchSummaryForModel(long profileRunId, String modelName) throws ProfilingException;
}
