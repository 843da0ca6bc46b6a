// Stand-in for the entity store's query: runs a Select on the in-memory store.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;

public class Query<T> {

    private final EntityManager entityManager;
    private final Select select;

    Query(EntityManager entityManager, Select select) {
        this.entityManager = entityManager;
        this.select = select;
    }

    public ResultSet<T> execute() {
        return new ResultSet<>(entityManager.<T>select(select));
    }
}
