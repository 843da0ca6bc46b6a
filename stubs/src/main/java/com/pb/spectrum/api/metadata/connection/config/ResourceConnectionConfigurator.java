// Stand-in for the platform's connection configuration: keeps the created connections' names and types in memory.
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceConnectionConfigurator {

    private final Map<String, ResourceConnectionType> types = new LinkedHashMap<>();

    public synchronized Collection<String> listConnectionNamesByType(String type) {
        List<String> names = new ArrayList<>();
        types.forEach((name, connectionType) -> {
            if (connectionType.getType().equals(type)) {
                names.add(name);
            }
        });
        return names;
    }

    public synchronized void createConnection(ResourceConnectionType type, String name, boolean overwrite,
            Map<String, Serializable> connectionOptions) throws ResourceConnectionException {
        if (types.containsKey(name) && !overwrite) {
            throw new ResourceConnectionException("Connection '" + name + "' already exists");
        }
        types.put(name, type);
    }
}
