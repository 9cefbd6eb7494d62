/*
 * Defines the exception for customization pattern validation, with two error codes. Each code maps
 * to a resource bundle key of the form CUST-PATT-nnnnn. getErrorType derives the type from the
 * outer class name, and the severity falls back to the class-wide ERROR level.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysCustomizationPatternValidationExceptions extends NwSysException {
  public NwSysCustomizationPatternValidationExceptions(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  // !ERROR DEFINITIONS!
  public enum ErrorCode implements ErrorCodeBase {
    PATTERN_AND_TABLE_INVALID("CUST-PATT-00001"),
    MULTIPLE_DEFAULT_PATTERNS("CUST-PATT-00002"),
    /**
     * The semicolon on its own line lets both constants keep trailing commas.
     */
    ;

    private String value;

    /**
     * Not assigned in this class, so the severity getter uses the class-level fallback.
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
      // Two getDeclaringClass steps go from the enum to this exception class, giving
      // "nwsyscustomizationpatternvalidationexceptions".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Returns ERROR unless a per-constant severity has been set.
      return (this.errorLogSeverity == null) ? NwSysCustomizationPatternValidationExceptions.errorLogSeverity
              : this.errorLogSeverity;
    }
  }

  // !CONFIGURATION!
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;
}
