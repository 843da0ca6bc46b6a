// Stand-in for the sign-in service's way of naming a secured object.
package com.pb.spectrum.api.security;

public interface IdRetrievalStrategy {

    String getId(Object object);
}
