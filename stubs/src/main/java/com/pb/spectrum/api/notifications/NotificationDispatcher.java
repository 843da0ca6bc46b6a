// Stand-in for the mail server: writes each message to a new file in the folder named by "spectrum.mail.dir".
package com.pb.spectrum.api.notifications;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class NotificationDispatcher {

    public void send(NotificationMessage message) throws NotificationDispatcherException {
        String folder = System.getProperty("spectrum.mail.dir", System.getProperty("g1.server.tmp.dir") + "/mail");
        List<String> destinations = message.getDestinations() == null ? List.of() : message.getDestinations();
        String content = "To: " + String.join(", ", destinations) + "\nSubject: " + message.getSubject() + "\n\n"
                + (message.getMessage() == null ? "" : message.getMessage());
        try {
            Path dir = Files.createDirectories(Paths.get(folder));
            Path file = Files.createTempFile(dir, "mail-", ".txt");
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NotificationDispatcherException("Cannot write mail to " + folder, e);
        }
    }
}
