/*
 * Unchecked exception for asset-usage failures that carries a cause, one of two error codes and
 * message arguments. Each code's resource key is "AUE-" plus its name, for example
 * "AUE-ERROR_DELETING_RECORDS", and its severity is always ERROR.
 */
package net.sysaza.dataaccess.logicblocks.assetusage;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwAssetUsageException extends NwRuntimeException {

  public enum ErrorCode implements ErrorCodeBase {
    ERROR_PERSISTING_RECORD, ERROR_DELETING_RECORDS;

    final String value;

    private ErrorCode() {
      this.value = "AUE-" + this.name();
    }

    public String getResourceBundleKey() {
      return value;
    }

    @Override
    public String getErrorType() {
      // The first getDeclaringClass call gives ErrorCode, and the second gives the enclosing
      // exception class, so the result is "nwassetusageexception".
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public ErrorLogSeverity getErrorLogSeverity() {
      return ErrorLogSeverity.ERROR;
    }
  }

  public NwAssetUsageException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
    super(cause, true, errorCode, args);
  }

}
