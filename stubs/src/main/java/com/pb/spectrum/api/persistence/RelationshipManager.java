// Stand-in for the entity store's relationships: named links between stored entities, kept in memory.
package com.pb.spectrum.api.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipManager {

    private final Map<List<Object>, List<List<Object>>> relationships = new HashMap<>();
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * The properties are ignored in this stub, which keeps only the link from one stored entity to
     * another. The store it imitates keeps them on the relationship.
     */
    public synchronized void relate(Object from, String name, Object to, RelationshipProperty... properties) {
        List<Object> target = List.of(to.getClass(), requireId(to));
        List<List<Object>> targets = relationships.computeIfAbsent(key(from, name), k -> new ArrayList<>());
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    public synchronized <T> ResultSet<T> findRelated(Object from, String name, Class<T> type) {
        List<T> related = new ArrayList<>();
        if (from != null) {
            for (List<Object> target : relationships.getOrDefault(key(from, name), List.of())) {
                if (type.isAssignableFrom((Class<?>) target.get(0))) {
                    Object entity = entityManager.find((Class<?>) target.get(0), target.get(1));
                    if (entity != null) {
                        related.add(type.cast(entity));
                    }
                }
            }
        }
        return new ResultSet<>(related);
    }

    private static List<Object> key(Object from, String name) {
        return List.of(from.getClass(), requireId(from), name);
    }

    private static Object requireId(Object entity) {
        if (entity == null || EntityFields.id(entity) == null) {
            throw new IllegalArgumentException("A relationship needs stored entities with ids");
        }
        return normalize(EntityFields.id(entity));
    }

    // Integral ids are keyed as long so that an int and a long id name the same entity.
    private static Object normalize(Object id) {
        if (id instanceof Integer || id instanceof Short || id instanceof Byte) {
            return ((Number) id).longValue();
        }
        return id;
    }
}
