// Stand-in for the metadata service's model kinds.
package com.pb.spectrum.metadata.integration.api.model;

public enum ModelType {
    Physical, Logical
}
