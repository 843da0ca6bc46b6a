/*
 * Maps a SamplingConfiguration to a Sampler by its type. Only "TOP" yields a LimitSampler over the
 * configuration map. A null configuration or any other type returns null, so callers must check
 * for null.
 */
package com.pb.spectrum.profiling.config.sampling;

import com.pb.spectrum.profiling.api.SamplingConfiguration;

import java.io.IOException;

public class SamplerFactory {
    public static Sampler getSamplerInstance(SamplingConfiguration samplingConfiguration) throws IOException {
        if(null == samplingConfiguration)
            return null;

        // A switch on a null type string throws NullPointerException.
        switch(samplingConfiguration.getType()) {
            case "TOP" :
                return new LimitSampler(samplingConfiguration.getConfiguration());
            default:
                return null;
        }
    }
}
