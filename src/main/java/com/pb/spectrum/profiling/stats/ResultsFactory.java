package com.pb.spectrum.profiling.stats;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;

public class ResultsFactory {

    /**
     * Builds POJO Object for the JSON that is passed.
     *
     * @param resultType    result type; every type is currently read as AggregationResultsImpl
     * @param resultsAsJSON Json String in which POJO data is provided for deserialization
     * @return AggregationResults target object.
     */
    public static AggregationResults getProfilingResults(String resultType, String resultsAsJSON)
            throws ProfilingException {

        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            // resultType does not change the outcome, since only the default branch exists. A null
            // resultType still throws NullPointerException, because Java cannot switch on a null
            // string.
            switch (resultType) {
                default:
                    return objectMapper.readValue(resultsAsJSON, AggregationResultsImpl.class);
            }

        } catch (IOException e) {
            // Malformed or mismatched JSON surfaces as a ProfilingException.
            throw new ProfilingException(e);
        }
    }
}
