/*
 * Validation error for data transforms, raised with one of the ErrorCode constants plus optional
 * message arguments.
 */
package net.sysaza.logicblocks.datatransform;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DataTransformValidationException extends NwSysException {

  public enum ErrorCode implements ErrorCodeBase {
    /**
     * Each code's string, e.g. "DTV-100", is returned as its resource bundle key.
     */
    CANNOT_DETERMINE_DSN_TABLE("DTV-100"),

    SUBTABLE_MAIN_MODIFIED_ON_DSN("DTV-101"),
    SUBTABLE_MAIN_MODIFIED_IN_INPUTS("DTV-102"),

    TRANSLATABLE_TEXT_MODIFIED_ON_DSN("DTV-103"),
    TRANSLATABLE_TEXT_MODIFIED_IN_INPUTS("DTV-104");

    private final String value;
    /**
     * Never assigned beyond null, so getErrorLogSeverity returns null for every code.
     */
    private final ErrorLogSeverity errorLogSeverity = null;

    ErrorCode(String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return this.value;
    }

    @Override
    public @NonNull String getErrorType() {
      // An ErrorCode constant's declaring class is ErrorCode, whose declaring class is this
      // exception, so every code reports "datatransformvalidationexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return this.errorLogSeverity;
    }
  }

  public DataTransformValidationException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  public DataTransformValidationException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    super(cause, true, errorCode, args);
  }

}
