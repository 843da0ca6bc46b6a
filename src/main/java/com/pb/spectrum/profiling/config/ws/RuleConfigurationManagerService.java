/*
 * Exposes one GET endpoint, /configuration/rule/tree, which returns the rule tree list from the
 * injected RulesDeploymentProvider for the JAX-RS provider to write as JSON. No errors are mapped
 * here, so exceptions propagate unchanged.
 */
package com.pb.spectrum.profiling.config.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.RuleTree;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProvider;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Manager
@Path("/configuration/rule")
@Produces(MediaType.APPLICATION_JSON)
public class RuleConfigurationManagerService {

    private RulesDeploymentProvider rulesDeploymentProvider;

    public void setRulesDeploymentProvider(RulesDeploymentProvider rulesDeploymentProvider) {
        this.rulesDeploymentProvider = rulesDeploymentProvider;
    }

    @Path("tree")
    @GET
    public List<RuleTree> getRulesTree() {
        return rulesDeploymentProvider.getRulesTree();
    }

}
