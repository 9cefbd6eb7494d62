/*
 * Defines the exception for list lookup validation, with three error codes keyed
 * LIST_LOOKUP_VALID-nnnnn. getErrorType derives the type from the outer class name, and the
 * severity falls back to the class-wide ERROR level. Here the key field is final, so a code's key
 * cannot change after construction.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysListLookupValidationException extends NwSysException {

  public NwSysListLookupValidationException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  // ! ERROR DEFINITIONS !
  public enum ErrorCode implements ErrorCodeBase {
    BASE_TENANT_CANNOT_EXTEND("LIST_LOOKUP_VALID-00001"),
    MUST_NAMESPACE_EXTENDED_LOOKUP_KEYS("LIST_LOOKUP_VALID-00002"),
    CANNOT_HAVE_TWO_KEYS_AS_DEFAULT("LIST_LOOKUP_VALID-00003"),
    ;

    private final String value;

    /**
     * Not assigned in this class, so the severity getter falls back to the class constant.
     */
    private ErrorLogSeverity errorLogSeverity;

    /**
     * Enum constructors are private whether or not they say so, so the modifier changes nothing.
     */
    private ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return this.value;
    }

    @Override
    public @NonNull String getErrorType() {
      // Goes from the enum to this exception class, giving "nwsyslistlookupvalidationexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Returns the per-constant severity when it is set, otherwise the class-wide ERROR.
      return (this.errorLogSeverity == null) ? NwSysListLookupValidationException.errorLogSeverity : this.errorLogSeverity;
    }
  }

  // ! CONFIGURATION !

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;
}
