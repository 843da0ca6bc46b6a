/*
 * Holds a single thread count setting; an unset value reads as 0.
 */
package com.pb.spectrum.profiling.config.entities;

import java.io.Serializable;

public class RuntimeSettings implements Serializable {

    private int threadCount;

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}
