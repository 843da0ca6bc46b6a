package com.pb.spectrum.profiling.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleTree implements Serializable {

    // category name (inner node) or rule name (leaf)
    private String name;

    // rules of a category; null on a rule
    private List<RuleTree> children;

    // on a rule: each {"statisticsName", "aggregatorType", "chartType", "groupName"}; null on a category
    private List<Map<String, String>> statistics;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RuleTree> getChildren() {
        return children;
    }

    public void setChildren(List<RuleTree> children) {
        this.children = children;
    }

    public List<Map<String, String>> getStatistics() {
        return statistics;
    }

    public void setStatistics(List<Map<String, String>> statistics) {
        this.statistics = statistics;
    }
}
