// Stand-in for the entity store's delete statement.
package com.pb.spectrum.api.persistence.query;

public class Delete {

    private final Class<?> type;
    private Condition condition;

    Delete(Class<?> type) {
        this.type = type;
    }

    public Delete where(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Class<?> getType() {
        return type;
    }

    public Condition getCondition() {
        return condition;
    }
}
