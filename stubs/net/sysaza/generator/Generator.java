/*
 * Stand-in for the client application generator: the engine that turns an application's
 * generation spec (JSON) into client source code and builds it. This plain replacement keeps the
 * spec as the generated source: generate() takes the spec, compile() writes it as
 * application.json into the application's folder under the generation directory and returns that
 * folder as the build output.
 */
package net.sysaza.generator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Generator {

    private final String zone;
    private final String tenantStripe;
    private final String lifecycle;
    private String applicationSpec;

    public Generator(Path directory, String zone, String tenantStripe, String lifecycle) {
        this.zone = zone;
        this.tenantStripe = tenantStripe;
        this.lifecycle = lifecycle;
    }

    /**
     * Takes the generation spec of the application to build.
     */
    public void generate(String applicationSpecJson) {
        this.applicationSpec = applicationSpecJson;
    }

    /**
     * Builds the application into its folder (under the generation directory's src folder).
     *
     * @return the folder holding the build output
     */
    public Path compile(Path generationDirectory, Path applicationFolder) throws IOException {
        if (applicationSpec == null) {
            throw new IllegalStateException("generate() was not called for " + zone + "/" + tenantStripe + "/" + lifecycle);
        }
        Files.createDirectories(applicationFolder);
        Files.writeString(applicationFolder.resolve("application.json"), applicationSpec, StandardCharsets.UTF_8);
        return applicationFolder;
    }
}
