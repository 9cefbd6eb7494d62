package net.sysaza.utilities.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.SpecVersionDetector;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validates JSON against JSON schemas kept on the class path. A schema states its draft in
 * $schema (draft 7 when it does not) and may refer to others by relative path.
 */
public final class JsonSchemaValidator {

    /**
     * The constructor reads no static field, so creating INSTANCE before MAPPER is initialized is
     * harmless.
     */
    private static final JsonSchemaValidator INSTANCE = new JsonSchemaValidator();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Schemas are loaded once per class path location and reused by later calls.
     */
    private final Map<String, JsonSchema> schemas = new ConcurrentHashMap<>();

    /**
     * A place where the JSON breaks its schema.
     */
    public static final class ValidationIssue {
        private final String location;
        private final String message;

        ValidationIssue(String location, String message) {
            this.location = location;
            this.message = message;
        }

        @Override
        public String toString() {
            return location + ": " + message;
        }
    }

    private JsonSchemaValidator() {
    }

    public static @NonNull JsonSchemaValidator getInstance() {
        return INSTANCE;
    }

    /**
     * @param schemaLocation the class path resource of the schema (e.g. net/sysaza/.../x.json)
     * @return the issues found, empty when the JSON is valid
     * @throws UncheckedIOException when the JSON cannot be read or the schema cannot be loaded
     */
    public @NonNull List<ValidationIssue> validate(@NonNull Reader json, @NonNull String schemaLocation) {
        try {
            final JsonNode node = MAPPER.readTree(json);
            // If load throws, computeIfAbsent records nothing, so a missing or broken schema is
            // tried again on the next call.
            return schemas.computeIfAbsent(schemaLocation, JsonSchemaValidator::load).validate(node).stream()
                    .map(issue -> new ValidationIssue(issue.getInstanceLocation().toString(), issue.getMessage()))
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static JsonSchema load(String location) {
        try (InputStream in = JsonSchemaValidator.class.getClassLoader().getResourceAsStream(location)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (in == null) {
                throw new IOException("No JSON schema on the class path at " + location);
            }
            final JsonNode schema = MAPPER.readTree(in);
            final SpecVersion.VersionFlag version =
                    SpecVersionDetector.detectOptionalVersion(schema, false).orElse(SpecVersion.VersionFlag.V7);
            // The "classpath:" location gives relative references inside the schema a base to
            // resolve against.
            return JsonSchemaFactory.getInstance(version).getSchema(SchemaLocation.of("classpath:" + location), schema);
        } catch (IOException ex) {
            // Wrapped unchecked because computeIfAbsent's mapping function cannot throw
            // IOException.
            throw new UncheckedIOException(ex);
        }
    }
}
