// Stand-in for the platform's event bus: delivers each published event at once to the listeners of its class.
package com.pb.spectrum.api.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProductEventManager {

    private final Log log = LogFactory.getLog(getClass());
    private final Map<Class<?>, List<ProductEventListener>> listeners = new ConcurrentHashMap<>();

    public void registerListener(Class<?> eventType, ProductEventListener listener) {
        listeners.computeIfAbsent(eventType, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterListener(Class<?> eventType, ProductEventListener listener) {
        List<ProductEventListener> registered = listeners.get(eventType);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    public void publish(Serializable event) {
        for (ProductEventListener listener : listeners.getOrDefault(event.getClass(), List.of())) {
            try {
                listener.handleEvent(event);
            } catch (Exception e) {
                log.error("Listener " + listener.getClass().getName() + " failed on " + event.getClass().getName(), e);
            }
        }
    }
}
