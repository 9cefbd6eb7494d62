/*
 * Not a stand-in itself: where the stand-ins in stubs/ for outside servers (mail, SMS, translation,
 * Lambda, Gmail, S3, the cloud's auto scaling, EC2 and secrets) write down what they received, so that
 * a user can read it. The folder is the server setting StandInFolder (target/stand-ins by default);
 * each stand-in appends to its own file there, or writes a file per message or object.
 */
package net.sysaza.standins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import net.sysaza.utilities.ConfigProperties;

public final class StandInRecord {

    private StandInRecord() {
    }

    /** Writes the content as the file of that name (a path below the folder), replacing it. */
    public static void write(String name, byte[] content) {
        write(name, content, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Appends a line, after the time, to the file of that name. */
    public static void append(String name, String line) {
        write(name, (Instant.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static synchronized void write(String name, byte[] content, StandardOpenOption mode) {
        try {
            final Path file = Path.of(ConfigProperties.getProperty(String.class, "StandInFolder", "target/stand-ins"), name);
            Files.createDirectories(file.getParent());
            Files.write(file, content, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
