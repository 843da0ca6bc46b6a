package com.pb.spectrum.profiling.runtime;

/**
* Provides operations related to profile runs. This interface is made available to users via a remote endpoint.
*/
public interface ProfileRunConfigurationManager extends ProfileRunConfigurationProvider {
}
