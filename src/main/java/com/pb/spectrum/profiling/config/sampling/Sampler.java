/*
 * Exposes sampling settings as string values looked up by key.
 */
package com.pb.spectrum.profiling.config.sampling;

public interface Sampler {
    String getConfig(String key);
}
