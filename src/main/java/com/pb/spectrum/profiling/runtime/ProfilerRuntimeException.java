/*
 * Runtime-layer ProfilingException built from a cause, a message with a cause, or a message alone,
 * which passes a null cause.
 */
package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.profiling.common.ProfilingException;

public class ProfilerRuntimeException extends ProfilingException {
	public ProfilerRuntimeException(Throwable cause) {
		super(cause);
	}

	public ProfilerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProfilerRuntimeException(String message) {
		super(message, null);
	}
}
