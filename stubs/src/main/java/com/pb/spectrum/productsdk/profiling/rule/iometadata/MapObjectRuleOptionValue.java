// Stand-in for the profiling SDK's service-configuration rule option value.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.List;
import java.util.Map;

public class MapObjectRuleOptionValue extends RuleOptionValue {

    private Map<String, List<ServiceConfiguration>> value;

    public Map<String, List<ServiceConfiguration>> getValue() {
        return value;
    }

    public void setValue(Map<String, List<ServiceConfiguration>> value) {
        this.value = value;
    }
}
