/*
 * Defines the exception type for the lbscan layer. It carries an ErrorCode and optional message
 * arguments, plus an optional cause, and passes them all unchanged to NwSysException. Each
 * ErrorCode constant holds a fixed key in the form LBSCAN-nnnnn, which it returns as its resource
 * bundle key. Its error type is derived from the name of the exception class that encloses it.
 */
package net.sysaza.lbscan;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLbScanException extends NwSysException {
  protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  /**
   * Passes an empty array rather than null, so the superclass always receives an argument array,
   * even when the code takes no message arguments.
   */
  public NwSysLbScanException(ErrorCode errorCode) {
    super(errorCode, new String[0]);
  }

  /**
   * The args are forwarded in order. A call with only an ErrorCode resolves to the one-argument
   * constructor above, not to this varargs one.
   */
  public NwSysLbScanException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  public NwSysLbScanException(@NonNull final Throwable cause, final ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  public NwSysLbScanException(@NonNull final Throwable cause, final boolean displayCausedBy, final ErrorCode errorCode, @Nullable String... args) {
    super(cause, displayCausedBy, errorCode, args);
  }


  /**
   * Each constant's string is the key used to look up its message. The keys run from LBSCAN-00000
   * for DEFAULT up to LBSCAN-00013.
   */
  public enum ErrorCode implements ErrorCodeBase {
    DEFAULT("LBSCAN-00000"),
    INVALID_SEARCH_EXPRESSION("LBSCAN-00001"),
    TOO_MUCH_RECURSION_IN_VAR_DEPENDENCIES("LBSCAN-00002"),
    SEQUENCE_NUMBERS_MUST_BE_GREATER_THAN_ZERO("LBSCAN-00003"),
    AND_OR_COMBINATIONS_MUST_BE_UNIQUE("LBSCAN-00004"),
    VARIABLE_MISSING_REQUIRED_PARAMS("LBSCAN-00005"),
    DOC_VAR_MISSING_PARAMS("LBSCAN-00006"),
    RESULT_PRINT_INFO_MISSING_REQ_FIELDS("LBSCAN-00007"),
    JSON_BLOCK_TYPE_NOT_SUPPORTED("LBSCAN-00008"),
    SEARCH_RESULT_TYPE_NOT_SUPPORTED("LBSCAN-00009"),
    DOC_SET_MISSING_PLACEHOLDER_COUNT("LBSCAN-00010"),
    LIST_SIZE_OR_ELEMENT_MUST_BE_NUMBER("LBSCAN-00011"),
    SEARCH_BLOCK_TYPE_NULL("LBSCAN-00012"),
    TOO_MANY_ROWS("LBSCAN-00013");

    @Nullable
    private ErrorLogSeverity errorLogSeverity;
    @NonNull
    private String value;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // The first getDeclaringClass returns the ErrorCode enum, and the second returns its
      // enclosing class. Every constant therefore reports the type "nwsyslbscanexception".
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

}
