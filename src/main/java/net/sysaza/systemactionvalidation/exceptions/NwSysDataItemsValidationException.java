/*
 * Defines the exception for data item validation and its error codes. The first fifteen codes use
 * DIV-nnnnn resource bundle keys. getErrorType derives the type from the outer class name, and the
 * severity falls back to the class-wide ERROR level.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDataItemsValidationException extends NwSysException {
  public NwSysDataItemsValidationException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  // !ERROR DEFINITIONS!
  public enum ErrorCode implements ErrorCodeBase {
    DUPLICATE_SYNONYMS("DIV-00100"),
    INVALID_ENCRYPTION("DIV-00101"),
    NUMBER_MULTISELECT("DIV-00102"),
    NOT_TEXT_TABLE_LOOKUP_ON_METADATA("DIV-00103"),
    INVALID_TEXT_TLU_PRIMARY("DIV-00104"),
    INVALID_SYNONYM_FOR_MESSAGE_DATA_ITEM("DIV-00105"),
    APP_DOES_NOT_EXIST("DIV-00106"),
    INVALID_FIELD_SUBTABLE("DIV-00107"),
    INVALID_FIELD_JOIN("DIV-00108"),
    INVALID_FIELD_TABLE_LOOKUP("DIV-00109"),
    MISSING_DATA_ITEM("DIV-00110"),
    INVALID_JOIN_TABLE_FOR_APP("DIV-00111"),
    INVALID_JOIN_TABLE("DIV-00112"),
    INVALID_PRIMARY_JOIN_TABLE("DIV-00113"),
    INVALID_SUBTABLE_ON_JOIN("DIV-00114"),
    /**
     * From here on, each resource bundle key is the constant's own name rather than a DIV number,
     * so the bundle must contain these names as keys.
     */
    INVALID_RELATED_TABLE("INVALID_RELATED_TABLE"),
    ERROR_BUILDING_BDM("ERROR_BUILDING_BDM"),
    INVALID_PRIMARY_TYPEAHEAD("INVALID_PRIMARY_TYPEAHEAD"),
    INVALID_SECONDARY_TYPEAHEAD("INVALID_SECONDARY_TYPEAHEAD"),
    INVALID_TERTIARY_TYPEAHEAD("INVALID_TERTIARY_TYPEAHEAD");;

    private String value;

    /**
     * Not assigned in this class, so getErrorLogSeverity returns the class-wide ERROR.
     */
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return this.value;
    }

    @Override
    public @NonNull String getErrorType() {
      // The enum's declaring class is this exception, so the type is
      // "nwsysdataitemsvalidationexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Uses the per-constant severity when it is non-null, otherwise the protected static default
      // below.
      return (this.errorLogSeverity == null) ? NwSysDataItemsValidationException.errorLogSeverity : this.errorLogSeverity;
    }
  }

  // !CONFIGURATION!
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;
}
