/*
 * Defines the exception raised by application validation, together with its error codes. Each code
 * maps to a resource bundle key of the form AVE-nnnnn, grouped by hundreds. getErrorType derives
 * the type from this class's name, and the severity falls back to the class-wide ERROR level. The
 * constructor passes the code and formatting arguments to the base system exception.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysApplicationValidation extends NwSysException {
  public NwSysApplicationValidation(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  // ! ERROR DEFINITIONS !
  public enum ErrorCode implements ErrorCodeBase {
    INVALID_ROW_SELECTION("AVE-00100"),
    INVALID_PLACEMENT("AVE-00101"),
    EXTENSION_ADDITIONS_NOT_ALLOWED("AVE-00103"),
    ROW_MISSING_KEY("AVE-00104"),
    INVALID_HEADER_ROWS("AVE-00105"),
    INVALID_HEADER_ROW_INDEX("AVE-00106"),
    SUBTOTAL_NOT_SUPPORTED("AVE-00107"),
    RELATIONSHIP_DATA_ITEM_GROUP_ERROR("AVE-00108"),
    DEFAULT_AVAIL_LIMIT_EXCEEDED("AVE-00109"),
    AVAIL_HIDDEN_LIMIT_EXCEEDED("AVE-00110"),
    EXPANSION_LIMIT_EXCEEDED("AVE-00111"),
    DATA_IMPORT_NOT_SUPPORTED("AVE-00112"),
    APP_TABLE_NOT_EXT_TABLE("AVE-00200"),
    EXT_APP_MISSING_BASE_APP("AVE-00201"),
    UNSUPPORTED_EXT_APP_TYPE("AVE-00202"),
    INVALID_EXT_APP_STYLE("AVE-00203"),
    NO_PAGES_CONFIGURED("AVE-00204"),
    EXT_TABLE_USED_FOR_NON_EXT_APP("AVE-00205"),
    BASE_APP_MISSING_LIST_VIEW_FIELDS("AVE-00206"),
    UNSUPPORTED_ACTION_DEFINED("AVE-00207"),

    CUBE_APP_DATA_MART_EMPTY("AVE-00300"),
    CUBE_DOES_NOT_EXIST("AVE-00301"),

    LOCALIZATION_APP_IS_EXTENSION("AVE-00400"),
    LOCALIZATION_APP_MISSING_BASE_APP("AVE-00401"),
    LOCALIZATION_APP_BASE_APP_ISNT_LOCALIZABLE("AVE-00402"),
    LOCALIZATION_APP_IS_LOCALIZABLE("AVE-00403"),

    LAYOUT_APP_HAS_INVALID_FIELDS("AVE-00500"),
    LAYOUT_IS_EXTENSION("AVE-00501"),
    BASE_TYPE_DOES_NOT_MATCH_LAYOUT_TYPE("AVE-00502"),
    INVALID_APP_TYPE("AVE-00503"),
    BASE_APP_IS_LAYOUT_APP("AVE-00504"),
    BASE_APP_EMPTY("AVE-00505"),
    BASE_APP_NOT_FOUND("AVE-00506"),
    LAYOUT_CREATE_NOT_ALLOWED("AVE-00507"),

    /**
     * The lone semicolon ends the constant list, so every constant can keep a trailing comma and
     * new ones can be appended above it.
     */
    ;

    private String value;

    /**
     * Not assigned in this class, so the getter below always uses the class-wide default.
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
      // Walks from the enum to its enclosing exception class and lowercases the simple name,
      // giving "nwsysapplicationvalidation".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Returns the per-constant severity when it is set, otherwise the class-level ERROR constant
      // defined below.
      return (this.errorLogSeverity == null) ? NwSysApplicationValidation.errorLogSeverity : this.errorLogSeverity;
    }
  }

  // ! CONFIGURATION !
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;
}
