package net.sysaza.nwdb.jdbc;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime exception class for NwSysJDBC issues. Severity is always ERROR.
 */
@SuppressWarnings("override")
public class NwSysJDBCRuntimeException extends NwRuntimeException {

  /**
   * Error codes for this exception
   */
  public enum ErrorCode implements ErrorCodeBase {
    /**
     * Only code of this unchecked exception; adding more needs matching resource bundle keys.
     */
    INVALID_INPUT("JDBC-RUNTIME-INVALID_INPUT");

    private String value;

    private ErrorCode(@NonNull String value) {
      this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    public @NonNull String getResourceBundleKey() {
      return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull String getErrorType() {
      // Lower-cased simple name of the enclosing class, so this reports
      // "nwsysjdbcruntimeexception", distinct from the checked exception's type.
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    /**
     * {@inheritDoc}
     */
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Fixed at ERROR for every code; unlike the checked exception there is no per-code or
      // class-level override.
      return ErrorLogSeverity.ERROR;
    }
  }

  /**
   * Creates a new <code>NwSysJDBCRuntimeException</code> instance with the given <code>ErrorCode</code>
   *
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCRuntimeException(ErrorCode errorCode, @Nullable String... args) {
    // Unchecked, so callers are not forced to declare or catch it, unlike NwSysJDBCException.
    super(errorCode, args);
  }

  /**
   * Creates a new <code>NwSysJDBCRuntimeException</code> instance with the given <code>ErrorCode</code>
   * and cause Throwable
   *
   * @param cause Exception which caused this exception
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCRuntimeException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }

  /**
   * Creates a new <code>NwSysJDBCRuntimeException</code> instance with the given <code>ErrorCode</code>
   * and cause Throwable
   *
   * @param cause Exception which caused this exception
   * @param displayCausedBy Override the default "caused by" display value
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCRuntimeException(@NonNull Throwable cause, boolean displayCausedBy,
      ErrorCode errorCode, @Nullable String... args) {
    super(cause, displayCausedBy, errorCode, args);
  }
}
