/*
 * Per-profile run bookkeeping: a name that can only be set, a string-to-string map handed out by
 * reference so callers fill it in place, and a settable future whose Boolean result callers can
 * wait on.
 */
package com.pb.spectrum.profiling.runtime.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class ProfileExecutionDetails {
    private String profileName;
    
    /**
     * ConcurrentHashMap lets several threads add entries without extra locking, and it rejects
     * null keys and values with NullPointerException.
     */
    private Map<String, String> tableVsJobIdMap = new ConcurrentHashMap<>();
    
    private Future<Boolean> profileStatusFuture;
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
    public Map<String, String> getTableVsJobIdMap() {
        return tableVsJobIdMap;
    }
    
    public Future<Boolean> getProfileStatusFuture() {
        return profileStatusFuture;
    }
    
    public void setProfileStatusFuture(Future<Boolean> profileStatusFuture) {
        this.profileStatusFuture = profileStatusFuture;
    }
    
    
}
