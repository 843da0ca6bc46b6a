// Stand-in for the entity store's statement builder: statements and conditions that name Java fields.
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.EntityFields;
import com.pb.spectrum.api.persistence.Update;

import java.util.Arrays;

public class StatementBuilder {

    public Select select(Class<?> type) {
        return new Select(type);
    }

    public Update update(Class<?> type) {
        return new Update(type);
    }

    public Delete delete(Class<?> type) {
        return new Delete(type);
    }

    public static Condition eq(String field, Object value) {
        return new Condition(entity -> EntityFields.valuesEqual(EntityFields.get(entity, field), value));
    }

    public static Condition and(Condition... conditions) {
        return new Condition(entity -> Arrays.stream(conditions).allMatch(c -> c.matches(entity)));
    }

    public static Condition in(String field, Object[] values) {
        return new Condition(entity -> {
            Object actual = EntityFields.get(entity, field);
            return Arrays.stream(values).anyMatch(v -> EntityFields.valuesEqual(actual, v));
        });
    }
}
