/*
 * Checked exception for profiling failures, built from a message, a cause, or both.
 */
package com.pb.spectrum.profiling.common;

public class ProfilingException extends Exception {

    /**
     * The message then comes from the cause's toString.
     */
    public ProfilingException(Throwable cause) {
        super(cause);
    }

    public ProfilingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfilingException(String message) {
        super(message);
    }
}
