/*
 * Defines the unchecked exception used by the app data cache, with an error-code enum whose
 * constants carry a message key and a log severity. AppDataCacheManager.getCache throws it with
 * CACHE_INSTANTIATION_FAILURE when a cache class cannot be constructed from a context, passing
 * true for displayCauseStackTrace.
 */
package net.sysaza.dataaccess.appdatacache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AppDataCacheException extends NwRuntimeException {
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

  public enum ErrorCode implements ErrorCodeBase {
    DEFAULT("APPCACHE-00000"),
    CACHE_INSTANTIATION_FAILURE("APPCACHE-00001", ErrorLogSeverity.ERROR);

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String errorMessageId) {
      value = errorMessageId;
    }

    ErrorCode(@NonNull String errorMessageId, @Nullable ErrorLogSeverity errorLogSeverity) {
      value = errorMessageId;
      this.errorLogSeverity = errorLogSeverity;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
      // DEFAULT is built with the one-argument constructor, so its severity field stays null and
      // it reports TRACE, while CACHE_INSTANTIATION_FAILURE reports ERROR.
      return errorLogSeverity == null ? AppDataCacheException.errorLogSeverity : errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // The first call yields the ErrorCode enum class and the second its enclosing class, so the
      // error type is "AppDataCacheException".
      return getDeclaringClass().getDeclaringClass().getSimpleName();
    }
  }

  public AppDataCacheException(ErrorCodeBase id, @Nullable String... args) {
    super(id, args);
  }

  public AppDataCacheException(@NonNull Throwable cause, ErrorCodeBase id,
      @Nullable String... args) {
    super(cause, id, args);
  }

  public AppDataCacheException(@NonNull Throwable cause, boolean displayCauseStackTrace,
      ErrorCodeBase id, @Nullable String... args) {
    super(cause, displayCauseStackTrace, id, args);
  }
}
