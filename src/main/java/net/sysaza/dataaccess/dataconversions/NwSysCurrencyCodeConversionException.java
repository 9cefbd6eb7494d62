/*
 * Defines the error raised by the currency code conversion, carrying one of three error codes
 * whose strings serve as resource bundle keys.
 */
package net.sysaza.dataaccess.dataconversions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysCurrencyCodeConversionException extends NwSysException {

  public enum ErrorCode implements ErrorCodeBase {
    DID_NOT_FIND_CURRENCY_CONFIG_USD("CCC-00000"),
    NWID_EMPTY_CURRENCY_CODE("CCC-00001"),
    CONVERSION_VALUE_EMPTY("CCC-00002");

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // No constant sets its own severity, so each code falls back to the class-level INFO.
      return (errorLogSeverity == null ? NwSysCurrencyCodeConversionException.errorLogSeverity : errorLogSeverity);
    }

    @Override
    public @NonNull String getErrorType() {
      // ErrorCode's declaring class is this exception class, so the type is
      // nwsyscurrencycodeconversionexception.
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  /**
   * @param errorCode - the cause of this exception
   * @param args - optional message arguments
   */
  public NwSysCurrencyCodeConversionException(NwSysCurrencyCodeConversionException.ErrorCode errorCode, @Nullable String... args) {
    // The code and the optional arguments are handed unchanged to NwSysException.
    super(errorCode, args);
  }
}
