/*
 * Maps the version number in a composable report JSON document to the schema that validates it. of
 * looks the document's raw version value up in a table keyed by each constant's number, and
 * validate checks JSON text against that constant's schema resource.
 */
package net.sysaza.reporting.composablereports;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.reportbuilder.ReportBuilderValidationException;
import net.sysaza.utilities.json.JsonSchemaValidator;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public enum ComposableReportSchemaVersion {

  V1(1, "net/sysaza/reporting/schemas/composablereport/1/composable-report-schema-version-1.schema.json");

  public static final ComposableReportSchemaVersion CURRENT = V1;

  static final String VERSION_KEY = "version";

  /**
   * Keys are boxed Integers, so only an Integer version matches: a version stored as the long 1 or
   * the string "1" fails the lookup and of throws.
   */
  private static final Map<Object, ComposableReportSchemaVersion> VALUES_MAP
          = Arrays.stream(values()).collect(Collectors.toMap(v -> v.version, v -> v));

  private final String location;
  private final int version;

  ComposableReportSchemaVersion(int v, String l) {
    version = v;
    location = l;
  }

  public int getVersion() {
    return version;
  }

  private String getSchemaLocation() {
    return location;
  }

  /**
   * The name is used only in the error raised for an unknown version.
   */
  public static ComposableReportSchemaVersion of(@NonNull String name, @NonNull Document document) {
    Objects.requireNonNull(document, "document must not be null");
    Object rawVersion = document.get(VERSION_KEY);
    if (!VALUES_MAP.containsKey(rawVersion)) {
      throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_COMPOSABLE_REPORT_JSON, name);
    }
    return VALUES_MAP.get(rawVersion);
  }

  public List<JsonSchemaValidator.ValidationIssue> validate(@NonNull String json) {
    Objects.requireNonNull(json, "json must not be null");
    return JsonSchemaValidator.getInstance().validate(new StringReader(json), getSchemaLocation());
  }
  
}
