/*
 * Serializable sampling settings: a type string plus a map of string options for that type.
 */
package com.pb.spectrum.profiling.api;

import java.io.Serializable;
import java.util.Map;

public class SamplingConfiguration implements Serializable {

    // "TOP" selects the LimitSampler
    private String type;

    // keys: count, random
    private Map<String, String> configuration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Values are strings, so a numeric option such as count has to be parsed by whoever reads it.
     */
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
