/*
 * Serializable request for one page of preview records from a profiling index.
 * PreviewRecords.matching filters records using fieldName with value or values, pages them using
 * from and to, and keeps only requiredFields; withRowIds uses only requiredFields. The records
 * themselves come from the store client that the caller passes in.
 */
package com.pb.spectrum.profiling.common.results;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PreviewRequest implements Serializable {

    private String previewFor;

    private String fieldName;

    private IndexConfiguration indexConfiguration;

    /**
     * Must be non-null for PreviewRecords, which iterates over it; each kept record holds only
     * those of these keys it has, and an empty list yields one empty map per record.
     */
    private List<String> requiredFields;

    private String statsName;

    /**
     * A single match value, compared with the string form of the field; used only when values is
     * null or empty.
     */
    private String value;

    /**
     * When non-empty, it takes priority over value: a record matches if the string form of its
     * field equals any of these.
     */
    private List<String> values;

    private String valueType;

    /**
     * 1-based position of the first record; values below 1 are treated as 1.
     */
    private int from;

    /**
     * 1-based inclusive last position, capped at the match count; for example, from 11 and to 20
     * over 15 matches returns items 11 to 15.
     */
    private int to;

    private String aggregatorType;

    private Map<String, Object> statisticsOptions;

    public String getPreviewFor() {
        return previewFor;
    }

    public void setPreviewFor(String previewFor) {
        this.previewFor = previewFor;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public IndexConfiguration getIndexConfiguration() {
        return indexConfiguration;
    }

    public void setIndexConfiguration(IndexConfiguration indexConfiguration) {
        this.indexConfiguration = indexConfiguration;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public String getStatsName() {
        return statsName;
    }

    public void setStatsName(String statsName) {
        this.statsName = statsName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public Map<String, Object> getStatisticsOptions() {
        return statisticsOptions;
    }

    public void setStatisticsOptions(Map<String, Object> statisticsOptions) {
        this.statisticsOptions = statisticsOptions;
    }
}
