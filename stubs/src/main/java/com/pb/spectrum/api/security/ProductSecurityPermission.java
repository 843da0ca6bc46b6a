// Stand-in for the sign-in service's permission kinds.
package com.pb.spectrum.api.security;

public enum ProductSecurityPermission {
    READ, CREATE, WRITE, DELETE, EXECUTE
}
