package net.sysaza.reporting.syslib;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An exception that can be thrown by business logic
 */
public class NwSysReportingException extends NwSysException {

  /**
   * A codes for exceptions
   */
  public enum ErrorCode implements ErrorCodeBase {
    /**
     * Each value is the numeric code turned into the resource bundle key, so reordering or
     * renumbering constants changes which message text is looked up.
     */
    MISSING_TABLE(0),
    UNABLE_TO_DETERMINE_SCHEMA(1),
    UNABLE_TO_GRANT_USAGE(2),
    UNABLE_TO_GRANT_SELECT(3),
    ERROR_MOVING_EXTERNAL_REPORT(4),
    ERROR_FINDING_LOOKUP(5),
    ERROR_FINDING_LOOKUP_DESCRIPTION(6),
    ERROR_FINDING_FOLDER_DURING_REPORT_CREATION(7),
    NOT_AUTHORIZED_TO_RUN_REPORT(8);

    private final int value;

    /**
     * Creates a new error code
     *
     * @param value The numeric value of the error code
     */
    ErrorCode(final int value) {
      this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
      // Zero-padded to five digits, e.g. value 7 gives the key "00007".
      return String.format("%05d", this.value);
    }

    @Override
    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
      // Every code in this enum is logged at INFO severity, whatever the error.
      return ErrorLogSeverity.INFO;
    }

    @Override
    public @NonNull String getErrorType() {
      // Two steps up from the enum reach the enclosing exception class, so the type is
      // "nwsysreportingexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  /**
   * Creates an exception.
   *
   * @param errorCode The error code
   * @param args      Arguments for filling in to the error message
   */
  public NwSysReportingException(
    final NwSysReportingException.ErrorCode errorCode,
    final @Nullable String... args) {
    super(errorCode, args);
  }

  /**
   * Creates an exception.
   *
   * @param cause     A previous exception
   * @param errorCode The error code
   * @param args      Arguments for filling in to the error message
   */
  public NwSysReportingException(
    final @NonNull Throwable cause, final NwSysReportingException.ErrorCode errorCode,
    final @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
