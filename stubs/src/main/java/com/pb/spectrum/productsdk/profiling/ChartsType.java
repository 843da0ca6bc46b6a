// Stand-in for the profiling SDK's chart kinds.
package com.pb.spectrum.productsdk.profiling;

public enum ChartsType {
    Widget, Frequency, Donut, StackedDonut, MultipleBarChart, TextPattern, StackedFrequency, Histogram, Percentile,
    Grid, Accordion, NoData, Pattern
}
