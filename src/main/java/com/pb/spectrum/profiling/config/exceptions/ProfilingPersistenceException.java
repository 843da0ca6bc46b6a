/*
 * A ProfilingException subtype for persistence failures, whose constructors pass a cause, a
 * message, or both straight to the parent.
 */
package com.pb.spectrum.profiling.config.exceptions;

import com.pb.spectrum.profiling.common.ProfilingException;

public class ProfilingPersistenceException extends ProfilingException {
    public ProfilingPersistenceException(Throwable t) {
        super(t);
    }

    public ProfilingPersistenceException(String msg, Throwable t) {
        super(msg, t);
    }

    public ProfilingPersistenceException(String msg) {
        super(msg);
    }
}
