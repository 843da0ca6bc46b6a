// Stand-in for the entity store's result set: copies of the matching entities.
package com.pb.spectrum.api.persistence;

import java.util.List;

public class ResultSet<T> {

    private final List<T> entities;

    ResultSet(List<T> entities) {
        this.entities = entities;
    }

    public List<T> asList() {
        return entities;
    }
}
