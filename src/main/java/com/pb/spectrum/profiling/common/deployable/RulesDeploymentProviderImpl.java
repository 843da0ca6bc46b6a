/*
 * Loads the rule tree once from a class-path JSON resource and derives the group-name lookup from
 * it. getRulesTree reads the resource on its first call, using double-checked locking on a
 * volatile field. getStatisticsGroupNameMap walks the cached tree on each call and builds a new
 * map. A missing or unreadable resource surfaces as IllegalStateException; because nothing is
 * cached in that case, the next call tries again.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.RuleTree;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesDeploymentProviderImpl implements RulesDeploymentProvider {

    private static final String RULES_RESOURCE = "profiling-rules.json";

    private final Log log = LogFactory.getLog(getClass());

    /**
     * volatile makes the fully built list visible to other threads as soon as it is assigned,
     * which the unlocked first check depends on.
     */
    private volatile List<RuleTree> rulesTree;

    @Override
    public List<RuleTree> getRulesTree() {
        if (rulesTree == null) {
            synchronized (this) {
                // Checked again under the lock, so two threads that both pass the first check read
                // the resource only once.
                if (rulesTree == null) {
                    rulesTree = readRules();
                }
            }
        }
        return rulesTree;
    }

    @Override
    public Map<String, Map<String, String>> getStatisticsGroupNameMap() {
        Map<String, Map<String, String>> statisticsGroupNameMap = new LinkedHashMap<>();
        // A new map is built on each call, so callers may change it without touching the cached
        // tree.
        addGroupNames(getRulesTree(), statisticsGroupNameMap);
        return statisticsGroupNameMap;
    }

    private void addGroupNames(List<RuleTree> nodes, Map<String, Map<String, String>> statisticsGroupNameMap) {
        if (nodes == null) {
            return;
        }
        for (RuleTree node : nodes) {
            if (node.getStatistics() != null) {
                // Nodes with the same name share one inner map, and a later statistic with the
                // same statistics name overwrites the earlier group name.
                Map<String, String> groupNames = statisticsGroupNameMap.computeIfAbsent(node.getName(), name -> new LinkedHashMap<>());
                for (Map<String, String> statistic : node.getStatistics()) {
                    groupNames.put(statistic.get("statisticsName"), statistic.get("groupName"));
                }
            }
            // Recurses into the children whether or not the node has statistics, so rules at any
            // depth are collected.
            addGroupNames(node.getChildren(), statisticsGroupNameMap);
        }
    }

    private List<RuleTree> readRules() {
        // The resource is looked up from the class path root through this class's loader, and
        // try-with-resources closes the stream.
        try (InputStream inputStream = RulesDeploymentProviderImpl.class.getClassLoader().getResourceAsStream(RULES_RESOURCE)) {
            if (inputStream == null) {
                throw new IllegalStateException("Rules resource " + RULES_RESOURCE + " not found on the class path");
            }
            List<RuleTree> rules = new ObjectMapper().readValue(inputStream, new TypeReference<List<RuleTree>>() {
            });
            log.info("Loaded " + rules.size() + " profiling rule categories from " + RULES_RESOURCE);
            return rules;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the rules resource " + RULES_RESOURCE, e);
        }
    }
}
