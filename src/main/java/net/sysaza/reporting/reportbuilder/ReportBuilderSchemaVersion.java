package net.sysaza.reporting.reportbuilder;

import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.REPORT_BUILDER_JSON_SCHEMA_V2_RESOURCE;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.REPORT_BUILDER_JSON_SCHEMA_V3_RESOURCE;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.utilities.json.JsonSchemaValidator;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Version of Report Builder schema that the code is developed against.
 * Json files are validated against these schema versions
 */
public enum ReportBuilderSchemaVersion {

    V1(1, "net/sysaza/reporting/schemas/report/1/report-schema-v1.json"),
    V2(2, REPORT_BUILDER_JSON_SCHEMA_V2_RESOURCE), // basically a v1 with added "nesting" feature
    V3(3, REPORT_BUILDER_JSON_SCHEMA_V3_RESOURCE); // new querybase

    public static final ReportBuilderSchemaVersion CURRENT = V3;

    /**
     * Keyed by the boxed int version, so lookups must use an Integer; a string such as "2" or a
     * Long will not match.
     */
    private static final Map<Object, ReportBuilderSchemaVersion> VALUES_MAP;

    static final String VERSION_KEY = "version";

    static {
        // toMap throws on duplicate keys, so two constants sharing a version number fail class
        // initialisation.
        VALUES_MAP = Arrays.stream(values()).collect(Collectors.toMap(v -> v.version, v -> v));
    }

    private final int version;
    private final String location;

    ReportBuilderSchemaVersion(int version, String location) {
        this.version = version;
        this.location = Objects.requireNonNull(location, "schema location must be supplied");
    }

    /**
     * Returns the boxed int so it can be written straight into a document as the version value.
     */
    public Object getVersion() {
        return version;
    }

    private String getSchemaLocation() {
        return location;
    }

    public static ReportBuilderSchemaVersion of(@NonNull String name, @NonNull Document document) {
        Objects.requireNonNull(document, "document must not be null");

        Object rawVersion = document.get(VERSION_KEY);

        // The legacy string "v1" is accepted as version 1; no other string form is mapped.
        if ("v1".equals(rawVersion)) {
            rawVersion = 1;
        }

        // Unknown or missing versions fail here with the raw value in the message.
        if (!VALUES_MAP.containsKey(rawVersion)) {
            throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON, "invalid version [" + rawVersion + "]", name);
        }

        return VALUES_MAP.get(rawVersion);
    }

    /**
     * Validate a given json against the schema of this version.
     *
     * @param json the report json being validated.
     * @return list of validation issues
     */
    public List<JsonSchemaValidator.ValidationIssue> validate(@NonNull String json) {
        Objects.requireNonNull(json, "json must not be null");
        // The schema is looked up by this constant's resource path, so each version validates
        // against its own schema.
        return JsonSchemaValidator.getInstance().validate(new StringReader(json), getSchemaLocation());
    }


}
