/*
 * Supplies the profiling rule tree and, built from that tree, a lookup of statistic group names.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.profiling.common.RuleTree;

import java.util.List;
import java.util.Map;

public interface RulesDeploymentProvider {

    List<RuleTree> getRulesTree();

    // rule name -> statistics name -> group name
    Map<String, Map<String, String>> getStatisticsGroupNameMap();
}
