/*
 * Notification settings: a flag that switches it on and a list of email ids to notify.
 */
package com.pb.spectrum.profiling.config.entities;

import java.io.Serializable;
import java.util.List;

public class Notification implements Serializable {

    /**
     * A primitive, so it defaults to false when it is not set.
     */
    private boolean enable;

    private List<String> emailIds;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<String> getEmailIds() {
        return emailIds;
    }

    public void setEmailIds(List<String> emailIds) {
        this.emailIds = emailIds;
    }
}
