/*
 * Defines the exception for language validation, with one error code whose resource bundle key is
 * LANG-VAL-00001. getErrorType derives the type from the outer class name, and the severity falls
 * back to the class-wide ERROR level.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLanguageValidationException extends NwSysException {
  public NwSysLanguageValidationException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  // !ERROR DEFINITIONS!
  public enum ErrorCode implements ErrorCodeBase {
    LANGUAGE_NOT_SUPPORTED("LANG-VAL-00001"),
    /**
     * The semicolon on its own line ends the constant list, so new codes can be added above it
     * with trailing commas.
     */
    ;

    private String value;

    /**
     * Not assigned in this class, so the fallback in getErrorLogSeverity applies.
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
      // Gives "nwsyslanguagevalidationexception", the lowercased simple name of the enclosing
      // class.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Returns the per-constant severity if set, else ERROR.
      return (this.errorLogSeverity == null) ? NwSysLanguageValidationException.errorLogSeverity : this.errorLogSeverity;
    }
  }

  // !CONFIGURATION!
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;
}
