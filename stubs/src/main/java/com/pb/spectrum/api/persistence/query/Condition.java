// Stand-in for the entity store's query condition: a test on an entity's Java fields.
package com.pb.spectrum.api.persistence.query;

import java.util.function.Predicate;

public class Condition {

    private final Predicate<Object> test;

    Condition(Predicate<Object> test) {
        this.test = test;
    }

    public boolean matches(Object entity) {
        return test.test(entity);
    }
}
