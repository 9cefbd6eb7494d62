/*
 * Declares the exception for logic-block diff tool failures and its nested error codes. Each code
 * carries a resource bundle key and may carry its own severity. A code without its own severity
 * reports the outer class's static ERROR default. Constructors pass the code, an optional cause
 * and the message arguments straight to NwSysException.
 */
package net.sysaza.dataaccess.logicblocks.difftool.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBDiffToolException extends NwSysException
{

  public enum ErrorCode implements ErrorCodeBase
  {

    /**
     * DEFAULT passes a null severity explicitly, which the lookup treats the same as omitting it,
     * so DEFAULT reports ERROR.
     */
    DEFAULT("LBDTE-00000"   ,null),
    INVALID_GUID("LBDTE-00001"),
    LIST_MISMATCH("LBDTE-00002"),
    MISSING_GUID("LBDTE-00003"),
    MISSING_LB_INFO("LBDTE-00004"),
    MISSING_LB_DATA("LBDTE-00005"),
    INVALID_VERSION("LBDTE-00006"),
    /**
     * DRAFT_MODE is the only code here with its own severity, INFO, overriding the class default
     * of ERROR.
     */
    DRAFT_MODE("LBDTE-00007"   , ErrorLogSeverity.INFO),
    MISSING_ACTION_GUID("LBDTE-00008"),
    MISSING_ACTION_JSON("LBDTE-00009"),
    MISSING_GUID_FOR_ACTION_NO("LBDTE-00010"),
    MISSING_JSON_FIELDS("LBDTE-00011"),
    MISSING_REQUEST_BODY("LBDTE-00012"),
    MISSING_JSON_IN_PLA("LBDTE-00013");

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    private ErrorCode(@NonNull String value)
    {
      this.value = value;
    }

    private ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity)
    {
      this.value = value;
      this.errorLogSeverity = errorLogSeverity;
    }

    public @NonNull String getResourceBundleKey()
    {
      return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity()
    {
      // The severity is resolved at call time from the static field, so INVALID_GUID gives ERROR
      // and DRAFT_MODE gives INFO.
      return errorLogSeverity == null ? NwSysLBDiffToolException.errorLogSeverity : errorLogSeverity;
    }

    public @NonNull String getErrorType()
    {
      // The first getDeclaringClass yields ErrorCode and the second yields its enclosing class, so
      // every code here reports "nwsyslbdifftoolexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

  public NwSysLBDiffToolException(ErrorCode errorCode, @Nullable String... args)
  {
    super(errorCode, args);

  }

  public NwSysLBDiffToolException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
