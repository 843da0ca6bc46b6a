// Stand-in for the profiling SDK's aggregator kinds.
package com.pb.spectrum.productsdk.profiling;

public enum AggregatorType {
    Avg, Stddev, Max, Min, Variance, Frequency, Completeness, Unique, CharacterCategory, RegexFrequency,
    TextPatternFrequency, ValidityAggregator, FrequencyBreakDown, DateHistogram, Histogram, Percentile,
    FrequencyOutlier, NumericOutlier, DataTypeDetector, DataTypeOutlier, SemanticTypeOutlier,
    SemanticTypeAggregator, SingleKey
}
