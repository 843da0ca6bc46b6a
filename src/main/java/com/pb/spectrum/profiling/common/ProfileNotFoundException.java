/*
 * Checked exception whose message is "Profile not found: " followed by the given id.
 */
package com.pb.spectrum.profiling.common;

public class ProfileNotFoundException extends Exception {

    public ProfileNotFoundException(String profileId) {
        super("Profile not found: " + profileId);
    }
}
