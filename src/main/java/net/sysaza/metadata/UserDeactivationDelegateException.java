/*
 * An exception type that carries one of four lookup error codes and passes optional arguments,
 * such as a user name or NwId, on to NwException.
 */
package net.sysaza.metadata;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class UserDeactivationDelegateException extends NwException {

  /**
   * Error codes for user and deactivation delegate lookups.
   */
  public enum ErrorCodeDelegate implements ErrorCodeBase {
    /**
     * Each code string is the resource bundle key returned by getResourceBundleKey.
     */
    USER_HAS_NO_DELEGATE("UDDE-10001"),
    USER_RECORD_NOT_RETRIEVED("UDDE-10002"),
    USER_DOES_NOT_EXIST("UDDE-10003"),
    USER_CANNOT_BE_EMPTY("UDDE-10101");

    private String value;
    /**
     * No code shown assigns this, so every constant reports a null severity.
     */
    private ErrorLogSeverity errorLogSeverity = null;

    ErrorCodeDelegate(String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull String getErrorType() {
      // Two steps up from a constant without a body: ErrorCodeDelegate, then
      // UserDeactivationDelegateException, giving "userdeactivationdelegateexception".
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return errorLogSeverity;
    }
  }

  public UserDeactivationDelegateException(
      @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    super(errorCode, args);
  }
}
