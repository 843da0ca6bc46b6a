// Stand-in for the platform's connection type: a factory name and a type name.
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionType {

    private final String factory;
    private final String type;

    public ResourceConnectionType(String factory, String type) {
        this.factory = factory;
        this.type = type;
    }

    public String getFactory() {
        return factory;
    }

    public String getType() {
        return type;
    }
}
