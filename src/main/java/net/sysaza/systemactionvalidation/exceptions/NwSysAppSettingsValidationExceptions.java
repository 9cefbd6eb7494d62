/*
 * Defines the exception for application-settings validation and its single error code. The code
 * carries a resource bundle key, an error type taken from the outer class name, and a severity
 * that falls back to the class-wide ERROR level.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAppSettingsValidationExceptions extends NwSysException {

  public enum ErrorCode implements ErrorCodeBase {
    DUPLICATE_RECORD("APP-SET-00001");

    private String value;

    /**
     * Not assigned in this class, so getErrorLogSeverity falls back to the class-level value.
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
      // The constant's declaring class is the ErrorCode enum, and that enum's declaring class is
      // this exception, so the result is "nwsysappsettingsvalidationexceptions".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Returns the per-constant severity when it is set, otherwise the class-wide ERROR.
      return (this.errorLogSeverity == null) ? NwSysAppSettingsValidationExceptions.errorLogSeverity
              : this.errorLogSeverity;
    }
  }

  // ! CONFIGURATION !
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

  // Create with custom formatting arguments
  public NwSysAppSettingsValidationExceptions(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }
}
