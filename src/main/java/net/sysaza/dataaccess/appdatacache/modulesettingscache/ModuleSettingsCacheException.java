/*
 * Defines the exception thrown by the ModuleSettingsCacheKey constructor when a key fails
 * validation, with one error code for each rule: missing settings table, missing NATE ID, missing
 * org unit on a non-global key, or an org unit on a global key. It reaches callers through
 * cacheContainsKey, getMSCacheDocument and putMSCacheDocument, which all build keys.
 */
package net.sysaza.dataaccess.appdatacache.modulesettingscache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ModuleSettingsCacheException extends NwException {
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

  public enum ErrorCode implements ErrorCodeBase {
    DEFAULT("MSCACHE-00000"),
    /**
     * Each validation code logs at INFO, and only DEFAULT, built without a severity, falls back to
     * the class-wide TRACE level.
     */
    ORG_UNIT_MISSING("MSCACHE-00001", ErrorLogSeverity.INFO),
    GLOBAL_SETTING_HAS_ORG("MSCACHE-00002", ErrorLogSeverity.INFO),
    SETTINGS_TABLE_MISSING("MSCACHE-00003", ErrorLogSeverity.INFO),
    NATE_ID_MISSING("MSCACHE-00004", ErrorLogSeverity.INFO);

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
      return errorLogSeverity == null ? ModuleSettingsCacheException.errorLogSeverity
          : errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // Goes from the ErrorCode enum class to its enclosing class, giving
      // "ModuleSettingsCacheException" as the error type.
      return getDeclaringClass().getDeclaringClass().getSimpleName();
    }
  }

  /**
   * The key constructor passes settingsTable as the argument for ORG_UNIT_MISSING, and orgUnitId
   * then settingsTable for GLOBAL_SETTING_HAS_ORG.
   */
  public ModuleSettingsCacheException(ErrorCodeBase id, @Nullable String... args) {
    super(id, args);
  }

  public ModuleSettingsCacheException(@NonNull Throwable cause, ErrorCodeBase id,
      @Nullable String... args) {
    super(cause, id, args);
  }
}
