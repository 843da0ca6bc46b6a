// Stand-in for the entity store's select statement.
package com.pb.spectrum.api.persistence.query;

public class Select {

    private final Class<?> type;
    private Condition condition;
    private String orderBy;

    Select(Class<?> type) {
        this.type = type;
    }

    public Select where(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Select orderBy(String field) {
        this.orderBy = field;
        return this;
    }

    public Class<?> getType() {
        return type;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
