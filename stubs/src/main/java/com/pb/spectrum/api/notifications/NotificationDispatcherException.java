// Stand-in for the mail server's send failure.
package com.pb.spectrum.api.notifications;

public class NotificationDispatcherException extends Exception {

    public NotificationDispatcherException(String message) {
        super(message);
    }

    public NotificationDispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
