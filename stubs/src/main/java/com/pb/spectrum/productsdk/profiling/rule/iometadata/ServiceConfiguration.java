// Stand-in for the profiling SDK's service configuration: a file name and its service mappings.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.io.Serializable;
import java.util.List;

public class ServiceConfiguration implements Serializable {

    private String filename;
    private List<Mapping> mapping;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<Mapping> getMapping() {
        return mapping;
    }

    public void setMapping(List<Mapping> mapping) {
        this.mapping = mapping;
    }
}
