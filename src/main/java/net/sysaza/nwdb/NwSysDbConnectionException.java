/*
 * Defines the connection-layer exception and its DCE-prefixed error codes, which supply
 * NwSysException with a resource bundle key, a log severity and an error type.
 */
package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDbConnectionException extends NwSysException {

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public enum ErrorCode implements ErrorCodeBase {
	  NO_ZONE_NO_CONTEXT("DCE-00000"),
	  NULL_ZONE_AND_TYPE("DCE-00001"),
	  INVALID_CONNECTION_CLOSED_WITH_CHANGES("DCE-00002"),
	  MONGODB_NOT_SUPPORTED("DCE-00003"),
	  BAD_CONNECTION("DCE-00004");

    private final String value;
    /**
     * Never assigned, because the only constructor takes just the key, so every code falls back to
     * the class default INFO.
     */
    private ErrorLogSeverity errorLogSeverity;

    private ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return this.value;
    }

	// Falls back to the exception class's default severity when none is set for the code.
	public @Nullable
	ErrorLogSeverity getErrorLogSeverity() {
		return this.errorLogSeverity == null ? NwSysDbConnectionException.errorLogSeverity : this.errorLogSeverity;
	}

    @Override
    public @NonNull
    String getErrorType() {
      // Resolves through ErrorCode to the outer class, so each code reports the type
      // "nwsysdbconnectionexception".
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  /**
   * Wraps an underlying failure with a code; the other constructor is for errors that have no
   * cause.
   */
  public NwSysDbConnectionException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  public NwSysDbConnectionException(ErrorCode errorCode, String... args) {
    super(errorCode, args);
  }
}
