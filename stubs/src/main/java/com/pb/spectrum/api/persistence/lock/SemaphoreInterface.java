// Stand-in for the entity store's cluster semaphore.
package com.pb.spectrum.api.persistence.lock;

public interface SemaphoreInterface {

    void init(int permits);

    void acquire() throws InterruptedException;

    void release();
}
