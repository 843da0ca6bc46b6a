// Stand-in for the dataflow engine's job failure.
package com.pb.spectrum.api.product.job;

public class ProductJobExecutorException extends Exception {

    public ProductJobExecutorException(String message) {
        super(message);
    }

    public ProductJobExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
