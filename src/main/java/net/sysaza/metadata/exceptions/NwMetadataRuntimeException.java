/*
 * Defines the unchecked exception the metadata library raises, together with the error codes it
 * can carry. Each code holds a resource bundle key string and an optional log severity, and
 * reports the outer class name as its error type. The constructors only forward the code, optional
 * cause, display flag and message arguments to NwRuntimeException, so all message and logging
 * behaviour is decided by that base class using what the enum reports.
 */
package net.sysaza.metadata.exceptions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime exception for errors raised by the metadata library.
 */
public class NwMetadataRuntimeException extends NwRuntimeException {

  /**
   * Specific error codes thrown by the nw-metadata library.
   */
  public enum ErrorCode implements ErrorCodeBase {
    /**
     * The only constant built with the one-argument constructor, so its severity stays null and
     * getErrorLogSeverity returns null for it.
     */
    CACHE_CLEAR_FAILED("MET-00001"),
    // Describe errors go in the 100s block.
    TABLE_DESCRIPTION_SERIALIZATION_FAILED("MET-00100", ErrorLogSeverity.INFO),
    TABLE_FIELD_DESC_SERIALIZATION_FAILED("MET-00101", ErrorLogSeverity.INFO),
    COMPOSITE_FIELD_SERIALIZATION_FAILED("MET-00102", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_FETCHING_TABLE("MET-00103", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_FETCHING_RELATED_TABLE("MET-00104", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE("MET-00105", ErrorLogSeverity.ERROR),
    DESCRIBE_ERROR_UNKNOWN_ERROR("MET-00106", ErrorLogSeverity.ERROR),
    DESCRIBE_ERROR_UNAUTHORIZED_FOR_OBJECT("MET-00107", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_OBJECT_MISSING("MET-00108", ErrorLogSeverity.INFO),
    ERROR_DESCRIBE_HAS_NOT_BEEN_VALIDATED("MET-00109", ErrorLogSeverity.ERROR),
    ERROR_DESCRIBE_AND_API_RESPONSE_DO_NOT_MATCH("MET-00110", ErrorLogSeverity.ERROR),
    DESCRIBE_ERROR_FAILED_VIEW_FIELD_BUILD("MET-00111", ErrorLogSeverity.INFO),
    ERROR_FETCHING_SYNONYM_FOR_DATA_ITEM("MET-00112", ErrorLogSeverity.INFO),
    ERROR_FETCHING_SYNONYM_FOR_TABLE("MET-00113", ErrorLogSeverity.INFO),
    TABLE_DESCRIBE_INVALID_REQUEST_BODY("MET-00114", ErrorLogSeverity.ERROR),
    ERROR_FETCHING_WORKFLOW_DEFINITION("MET-00115", ErrorLogSeverity.ERROR),
    DESCRIBE_FIELD_APPLICATION_DETAILS_SERIALIZATION_FAILED("MET-00116", ErrorLogSeverity.INFO),
    DESCRIBE_FIELD_AUDIT_DETAILS_SERIALIZATION_FAILED("MET-00117", ErrorLogSeverity.INFO),
    DESCRIBE_FIELD_FORMATTING_DETAILS_SERIALIZATION_FAILED("MET-00118", ErrorLogSeverity.INFO),
    DESCRIBE_WORKFLOW_DETAILS_SERIALIZATION_FAILED("MET-00119", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_FETCHING_FIELD_FORMAT("MET-00120", ErrorLogSeverity.ERROR),
    DESCRIBE_NO_FIELD_FORMAT_RECORDS("MET-00121", ErrorLogSeverity.INFO),
    DESCRIBE_ERROR_APPLICATION_DOES_NOT_EXIST("MET-00122", ErrorLogSeverity.ERROR),
    DESCRIBE_ERROR_FETCHING_APPLICATION("MET-00123", ErrorLogSeverity.ERROR),

    // Table schema loading errors go in the 200s block.
    TABLE_SCHEMA_CACHE_LOAD_FAILED("MET-00201", ErrorLogSeverity.ERROR),
    /**
     * Ends the constant list on its own line, so a constant added above only needs a trailing
     * comma.
     */
    ;

    /**
     * Code string such as "MET-00100", returned unchanged as the resource bundle key.
     */
    private final String value;

    /**
     * Stays null unless the two-argument constructor sets it.
     */
    private ErrorLogSeverity errorLogSeverity = null;

    ErrorCode(final String value) {
      this.value = value;
    }

    /**
     * Severity is required here; a constant declared with a null severity makes requireNonNull
     * throw while the enum class initializes, so no constant of it can be used.
     */
    ErrorCode(final @NonNull String value, final @NonNull ErrorLogSeverity errorLogSeverity) {
      this.value = value;
      this.errorLogSeverity = Objects.requireNonNull(errorLogSeverity,
          "errorLogSeverity is required");
    }

    @Override
    public @NonNull
    String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull
    String getErrorType() {

      // For a constant without a body, the first getDeclaringClass gives ErrorCode and the second
      // gives NwMetadataRuntimeException, so every code returns "nwmetadataruntimeexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return this.errorLogSeverity;
    }
  }

  /**
   * Initializes a new instance of the NwMetadataRuntimeException class.
   */
  public NwMetadataRuntimeException(final @NonNull ErrorCode errorCode,
      final @Nullable String... args) {
    // Arguments go to the base class as given, e.g. (DESCRIBE_ERROR_FETCHING_TABLE, tableName)
    // passes one argument.
    super(errorCode, args);
  }

  /**
   * Initializes a new instance of the NwMetadataRuntimeException class.
   */
  public NwMetadataRuntimeException(final @NonNull Throwable cause, final @NonNull ErrorCode
      errorCode, final @Nullable String... args) {
    // Same as above, with the underlying throwable attached as the cause.
    super(cause, errorCode, args);
  }

  /**
   * Initializes a new instance of the NwMetadataRuntimeException class.
   */
  public NwMetadataRuntimeException(final @NonNull Throwable cause, final boolean displayCausedBy,
      final @NonNull ErrorCode errorCode, final @Nullable String... args) {
    // The displayCausedBy flag is passed through unchanged to the base class.
    super(cause, displayCausedBy, errorCode, args);
  }

}
