package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime exception for NATE failures, carrying an ErrorCodeBase and optional message arguments
 * passed to NwRuntimeException.
 */
public class NwSysNateRuntimeException extends NwRuntimeException {
  /**
   * Error code enumeration for NATE-Exception. To use the replacement of variables in error
   * messages, the getTranslatedMessage method which returns a FormattedErrorMessage object
   * must be used. See NwException documentation for more details.
   */
  public enum ErrorCode implements ErrorCodeBase {
    LIVE_FETCH_FAILED("NATE-0001"),
    PENDING_CHANGE_NOT_VALID("NATE-0002"),
    LIVE_RECORD_DELETED("NATE-0003"),
    AUTO_PURGE_FAILED("NATE-0004"),
    ;

    private final String value;
    /**
     * Always null, so every code in this enum reports no log severity of its own.
     */
    private final ErrorLogSeverity errorLogSeverity = null;

    ErrorCode(String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull String getErrorType() {
      // The enum's declaring class is the exception class, so the type is its simple name
      // lowercased: "nwsysnateruntimeexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return errorLogSeverity;
    }
  }

  /**
   * Takes any ErrorCodeBase, not just this class's ErrorCode.
   */
  public NwSysNateRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  public NwSysNateRuntimeException(
      @NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
