// Stand-in for the entity store's update statement: sets or increments Java fields of the matching entities.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Condition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Update {

    private final Class<?> type;
    private final List<Object[]> changes = new ArrayList<>();
    private Condition condition;

    public Update(Class<?> type) {
        this.type = type;
    }

    public Update set(String field, Object value) {
        changes.add(new Object[] {field, value, Boolean.FALSE});
        return this;
    }

    public Update increment(String field, Number by) {
        changes.add(new Object[] {field, by, Boolean.TRUE});
        return this;
    }

    public Update where(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Class<?> getType() {
        return type;
    }

    public Condition getCondition() {
        return condition;
    }

    void applyTo(Object entity) {
        for (Object[] change : changes) {
            Field field = EntityFields.field(entity.getClass(), (String) change[0]);
            Object value = change[1];
            if ((Boolean) change[2]) {
                value = add((Number) EntityFields.read(field, entity), (Number) value, field.getType());
            }
            EntityFields.write(field, entity, value);
        }
    }

    private static Number add(Number current, Number by, Class<?> fieldType) {
        Number base = current == null ? 0 : current;
        if (fieldType == int.class || fieldType == Integer.class) {
            return base.intValue() + by.intValue();
        }
        if (fieldType == double.class || fieldType == Double.class) {
            return base.doubleValue() + by.doubleValue();
        }
        if (fieldType == float.class || fieldType == Float.class) {
            return base.floatValue() + by.floatValue();
        }
        return base.longValue() + by.longValue();
    }
}
