// Stand-in for the metadata service's model failure.
package com.pb.spectrum.metadata.integration.api.model;

public class ModelProviderException extends Exception {

    public ModelProviderException(String message) {
        super(message);
    }

    public ModelProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
