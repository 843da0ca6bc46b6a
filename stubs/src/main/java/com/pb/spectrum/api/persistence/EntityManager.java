// Stand-in for the platform's entity store: keeps entities in memory as copies, found by @Id and by Java field names.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Condition;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EntityManager {

    private final Map<Class<?>, List<Object>> entitiesByType = new HashMap<>();

    /**
     * Empty in this stub, so a class is stored without being registered because each type gets its
     * own list on first use. The store it imitates registers the entity type here.
     */
    public synchronized void registerEntity(Class<?> type) {
    }

    public synchronized <T> T persist(T entity) {
        Field idField = EntityFields.idField(entity.getClass());
        if (idField != null && idField.getType() == String.class && idField.getAnnotation(Id.class).autoGenerate()
                && EntityFields.read(idField, entity) == null) {
            EntityFields.write(idField, entity, UUID.randomUUID().toString());
        }
        List<Object> entities = entities(entity.getClass());
        Object stored = EntityFields.copy(entity);
        int index = indexOf(entities, entity.getClass(), idField == null ? null : EntityFields.read(idField, entity));
        if (index >= 0) {
            entities.set(index, stored);
        } else {
            entities.add(stored);
        }
        return EntityFields.copy(entity);
    }

    public synchronized <T> T find(Class<T> type, Object id) {
        List<Object> entities = entities(type);
        int index = indexOf(entities, type, id);
        return index < 0 ? null : type.cast(EntityFields.copy(entities.get(index)));
    }

    public synchronized void remove(Class<?> type, Object id) {
        List<Object> entities = entities(type);
        int index = indexOf(entities, type, id);
        if (index >= 0) {
            entities.remove(index);
        }
    }

    public synchronized void remove(Delete delete) {
        entities(delete.getType()).removeIf(entity -> matches(delete.getCondition(), entity));
    }

    public synchronized void update(Update update) {
        for (Object entity : entities(update.getType())) {
            if (matches(update.getCondition(), entity)) {
                update.applyTo(entity);
            }
        }
    }

    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    public <T> Query<T> createQuery(Select select) {
        return new Query<>(this, select);
    }

    synchronized <T> List<T> select(Select select) {
        List<T> result = new ArrayList<>();
        for (Object entity : entities(select.getType())) {
            if (matches(select.getCondition(), entity)) {
                @SuppressWarnings("unchecked")
                T copy = (T) EntityFields.copy(entity);
                result.add(copy);
            }
        }
        if (select.getOrderBy() != null) {
            String field = select.getOrderBy();
            result.sort(Comparator.comparing(entity -> EntityFields.get(entity, field), EntityManager::compareValues));
        }
        return result;
    }

    private static boolean matches(Condition condition, Object entity) {
        return condition == null || condition.matches(entity);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return EntityFields.compareNumbers((Number) a, (Number) b);
        }
        return ((Comparable) a).compareTo(b);
    }

    private List<Object> entities(Class<?> type) {
        return entitiesByType.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private static int indexOf(List<Object> entities, Class<?> type, Object id) {
        Field idField = EntityFields.idField(type);
        if (idField == null || id == null) {
            return -1;
        }
        for (int i = 0; i < entities.size(); i++) {
            if (EntityFields.valuesEqual(EntityFields.read(idField, entities.get(i)), id)) {
                return i;
            }
        }
        return -1;
    }
}
