// Stand-in for the sign-in service's refusal of a permission.
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends RuntimeException {

    public ProductSecurityAccessDeniedException(String message) {
        super(message);
    }
}
