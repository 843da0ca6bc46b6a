// Stand-in for the platform's connection-configuration failure.
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionException extends Exception {

    public ResourceConnectionException(String message) {
        super(message);
    }
}
