/*
 * A Sampler that answers each lookup with whatever its configuration map holds for the key.
 */
package com.pb.spectrum.profiling.config.sampling;

import java.io.IOException;
import java.util.Map;

public class LimitSampler implements Sampler {
    Map<String, String> configuration;

    /**
     * Package-private, so only code in this package, such as SamplerFactory, can build it. The map
     * is kept by reference.
     */
    LimitSampler(Map<String, String> configuration) throws IOException{
        this.configuration = configuration;
    }

    @Override
    public String getConfig(String key) {
        return configuration.get(key);
    }
}
