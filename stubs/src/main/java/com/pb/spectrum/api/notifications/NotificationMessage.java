// Stand-in for the mail server's message.
package com.pb.spectrum.api.notifications;

import java.util.List;

public class NotificationMessage {

    private String subject;
    private String message;
    private List<String> destinations;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }
}
