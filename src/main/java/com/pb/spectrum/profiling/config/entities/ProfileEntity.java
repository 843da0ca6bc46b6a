/*
 * Holds one profile's stored configuration as a persisted node entity that Jackson can also read
 * and write. Rule options are kept internally as nested maps of JSON strings. getRules parses each
 * string back into a RuleOptionValue with the entity's own ObjectMapper, and setRules serializes
 * the other way, so callers only ever see typed values. Setting a source config also records how
 * many tables it lists in cntTables. The constructor gives each new entity a RuntimeSettings with
 * a thread count of 1.
 */
package com.pb.spectrum.profiling.config.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.profiling.api.SamplingConfiguration;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON fields are skipped instead of failing deserialization.
 */
@NodeEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileEntity implements Serializable {

    /**
     * autoGenerate = true marks the id as generated by the persistence layer, and the value is
     * stored under the property name ProfileId.
     */
    @Id(autoGenerate = true)
    @Property(name = "ProfileId")
    private String profileId;

    @Property
    private String name;

    @Property
    private String description;

    // Rule options are stored as JSON strings, keyed by rule and option name
    @Property
    private Map<String, Map<String, String>> rules = new HashMap<>();

    @Property
    private Notification notification;

    @Property
    private SamplingConfiguration samplingConfiguration;

    /**
     * Defaults to true until a setter or deserialization changes it.
     */
    @Property
    private boolean runSuggestion = true;

    @Property
    private RuntimeSettings runtimeSettings;

    @Property
    private SourceConfig sourceConfig;

    protected int cntTables;

    private String modelStoreName;

    /**
     * Excluded from JSON output and used only to convert rule option values between strings and
     * RuleOptionValue.
     */
    @JsonIgnore
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Deserialization and direct construction both go through here, so runtimeSettings is non-null
     * unless setRuntimeSettings later replaces it with null.
     */
    public ProfileEntity() {
        runtimeSettings = new RuntimeSettings();
        runtimeSettings.setThreadCount(1);
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds new maps on every call, so edits to the returned maps are not written back; pass them
     * to setRules to store them. Keys are copied unchanged and only the inner values are parsed. A
     * stored string Jackson cannot read as RuleOptionValue fails the whole call.
     */
    public Map<String, Map<String, RuleOptionValue>> getRules() {
        Map<String, Map<String,RuleOptionValue>> rulesMap = new HashMap<> ();

        for (Map.Entry<String,Map<String,String>> rulesEntry: rules.entrySet()) {

            Map<String,RuleOptionValue> ruleOptionValueMap = new HashMap<>();
            for (Map.Entry<String,String> rulesOptionValueEntry: rulesEntry.getValue().entrySet()) {

                try {
                    ruleOptionValueMap.put(rulesOptionValueEntry.getKey(),objectMapper.readValue(rulesOptionValueEntry.getValue(), RuleOptionValue.class));
                } catch (IOException e) {
                    // Wrapped because the getter cannot declare the checked IOException.
                    throw new UncheckedIOException(e);
                }
            }
            rulesMap.put(rulesEntry.getKey(),ruleOptionValueMap);
        }
        return rulesMap;
    }

    /**
     * Replaces the whole stored map with a converted copy. A null map throws NullPointerException
     * during iteration.
     */
    public void setRules(Map<String, Map<String, RuleOptionValue>> rules) {
        this.rules = getStringRuleOptionMap(rules);
    }
    /**
     * Mirrors getRules: same keys, with each RuleOptionValue written as a JSON string, so a value
     * read back through getRules has the same JSON content.
     */
    private Map<String, Map<String, String>> getStringRuleOptionMap(Map<String, Map<String, RuleOptionValue>> rules) {
        Map<String, Map<String,String>> rulesMap = new HashMap<> ();

        for (Map.Entry<String,Map<String,RuleOptionValue>> rulesEntry: rules.entrySet()) {

            Map<String,String> ruleOptionMap = new HashMap<>();
            for (Map.Entry<String,RuleOptionValue> ruleOptionValueEntry: rulesEntry.getValue().entrySet()) {

                try {
                    ruleOptionMap.put(ruleOptionValueEntry.getKey(),objectMapper.writeValueAsString(ruleOptionValueEntry.getValue()));
                } catch (JsonProcessingException e) {
                    // JsonProcessingException is an IOException, so it can be wrapped the same way
                    // as on the read path.
                    throw new UncheckedIOException(e);
                }
            }
            rulesMap.put(rulesEntry.getKey(),ruleOptionMap);

        }

        return rulesMap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public SamplingConfiguration getSamplingConfiguration() {
        return samplingConfiguration;
    }

    public void setSamplingConfiguration(SamplingConfiguration samplingConfiguration) {
        this.samplingConfiguration = samplingConfiguration;
    }

    public boolean isRunSuggestion() {
        return runSuggestion;
    }

    public void setRunSuggestion(boolean runSuggestion) {
        this.runSuggestion = runSuggestion;
    }

    public RuntimeSettings getRuntimeSettings() {
        return runtimeSettings;
    }

    public void setRuntimeSettings(RuntimeSettings runtimeSettings) {
        this.runtimeSettings = runtimeSettings;
    }

    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(SourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;

        // For example, a source config listing 3 tables sets cntTables to 3. A null source config
        // or null table list leaves the count untouched.
        List<Table> tables = null == sourceConfig ? null : sourceConfig.getTables();
        if (null != tables) {
            cntTables = tables.size();
        }
    }

    public String getModelStoreName() {
        return modelStoreName;
    }

    public void setModelStoreName(String modelStoreName) {
        this.modelStoreName = modelStoreName;
    }
}
