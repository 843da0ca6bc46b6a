// Stand-in for the profiling SDK's text rule option value.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

public class StringRuleOptionValue extends RuleOptionValue {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
