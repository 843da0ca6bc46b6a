/*
 * Persistable entity for one named set of profiler options, keyed by the name, with the whole
 * option map kept as a single JSON string.
 */
package com.pb.spectrum.profiling.options.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity
public class ProfilerOption {
    @Id
    @Property(name="name")
    private String name;
    /**
     * Stored as raw text; nothing here parses or checks it, so writers must supply valid JSON.
     */
    @Property(name="optionsMapAsJson")
    private String optionsMapAsJson;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOptionsMapAsJson() {
        return optionsMapAsJson;
    }

    public void setOptionsMapAsJson(String optionsMapAsJson) {
        this.optionsMapAsJson = optionsMapAsJson;
    }
}
