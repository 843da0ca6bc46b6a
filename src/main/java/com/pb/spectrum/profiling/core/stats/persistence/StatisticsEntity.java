/*
 * Persisted form of one statistic, mapped to store columns by the Property annotations, with its
 * aggregation results kept as a JSON string. getAggregationResults parses that string on every
 * call and setAggregationResults serializes into it, so the JSON string is the only stored copy of
 * the results, and changing a returned object has no effect until it is set back. Both methods
 * wrap Jackson failures in IllegalStateException that names the statistic id.
 */
package com.pb.spectrum.profiling.core.stats.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.stats.Statistics;

import java.io.IOException;

// The fields and results every stored statistic has; the column entity adds its column name.
public abstract class StatisticsEntity implements Statistics {

    @Id(autoGenerate = true)
    @Property(name = "TransactionId")
    private String transactionId;

    @Property(name = "ProfileTableRunId")
    private String profileTableRunId;

    @Property(name = "StatisticsID")
    private String statisticsID;

    @Property(name = "StatisticsName")
    private String statisticsName;

    @Property(name = "RuleName")
    private String ruleName;

    @Property(name = "AggregatorType")
    private String aggregatorType;

    @Property(name = "ChartType")
    private String chartType;

    @Property(name = "ProfilingStoreFieldName")
    private String profilingStoreFieldName;

    /**
     * Holds the AggregationResults as JSON and is read and written through the aggregation results
     * accessors below.
     */
    @Property(name = "StatisticsAsJSON")
    private String statisticsAsJSON;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getProfileTableRunId() {
        return profileTableRunId;
    }

    public void setProfileTableRunId(String profileTableRunId) {
        this.profileTableRunId = profileTableRunId;
    }

    @Override
    public String getStatisticsID() {
        return statisticsID;
    }

    public void setStatisticsID(String statisticsID) {
        this.statisticsID = statisticsID;
    }

    @Override
    public String getStatisticsName() {
        return statisticsName;
    }

    public void setStatisticsName(String statisticsName) {
        this.statisticsName = statisticsName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    @Override
    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    @Override
    public String getProfilingStoreFieldName() {
        return profilingStoreFieldName;
    }

    public void setProfilingStoreFieldName(String profilingStoreFieldName) {
        this.profilingStoreFieldName = profilingStoreFieldName;
    }

    public String getStatisticsAsJSON() {
        return statisticsAsJSON;
    }

    public void setStatisticsAsJSON(String statisticsAsJSON) {
        this.statisticsAsJSON = statisticsAsJSON;
    }

    /**
     * JsonIgnore keeps Jackson from writing the parsed results next to statisticsAsJSON, so the
     * results appear in JSON only once, as the string.
     */
    @Override
    @JsonIgnore
    public AggregationResults getAggregationResults() {
        // With no stored JSON this returns an empty results object rather than null, so callers
        // can call getResult or addResult at once.
        if (statisticsAsJSON == null) {
            return new AggregationResultsImpl();
        }
        try {
            // Parses into a new object on each call, so edits to that object are lost unless it is
            // passed to setAggregationResults.
            return new ObjectMapper().readValue(statisticsAsJSON, AggregationResultsImpl.class);
        } catch (IOException e) {
            // The IOException becomes unchecked, so the Statistics getter can stay free of checked
            // exceptions.
            throw new IllegalStateException("Cannot read the results of statistic " + statisticsID, e);
        }
    }

    @JsonIgnore
    public void setAggregationResults(AggregationResults aggregationResults) {
        try {
            // Null results clear the JSON, after which the getter returns an empty object;
            // otherwise, for example, a result 5 under "total" is stored as a results map holding
            // total 5, plus totalRecordCount, description, options and containsSuggestions.
            this.statisticsAsJSON = aggregationResults == null ? null : new ObjectMapper().writeValueAsString(aggregationResults);
        } catch (JsonProcessingException e) {
            // The message uses statisticsID, so setting the id before the results gives a clearer
            // error.
            throw new IllegalStateException("Cannot write the results of statistic " + statisticsID, e);
        }
    }
}
