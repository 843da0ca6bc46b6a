// Stand-in for the entity store's cluster locks: named semaphores backed by java.util.concurrent.Semaphore.
package com.pb.spectrum.api.persistence.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class LockFactory {

    private final Map<String, SemaphoreInterface> semaphores = new ConcurrentHashMap<>();

    public SemaphoreInterface createSemaphore(String name) {
        return semaphores.computeIfAbsent(name, n -> new LocalSemaphore());
    }

    private static class LocalSemaphore implements SemaphoreInterface {

        private volatile Semaphore semaphore;

        @Override
        public void init(int permits) {
            semaphore = new Semaphore(permits);
        }

        @Override
        public void acquire() throws InterruptedException {
            current().acquire();
        }

        @Override
        public void release() {
            current().release();
        }

        private Semaphore current() {
            if (semaphore == null) {
                throw new IllegalStateException("Semaphore not initialised");
            }
            return semaphore;
        }
    }
}
