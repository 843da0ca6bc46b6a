// Stand-in for the sign-in service: one current user (System property "spectrum.user"), every permission granted.
package com.pb.spectrum.api.security;

import java.util.Collection;

public class ProductSecurityManager {

    public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
    }

    public void createControlledEntity(String type, String name) {
    }

    public void checkPermission(String name, String type, ProductSecurityPermission permission) {
    }

    public boolean hasPermission(String name, String type, ProductSecurityPermission permission) {
        return true;
    }

    public void filterCollection(Collection<?> collection, String type, ProductSecurityPermission permission,
            IdRetrievalStrategy strategy) {
    }

    public String getCurrentLoggedInUsername() {
        return System.getProperty("spectrum.user", "admin");
    }
}
