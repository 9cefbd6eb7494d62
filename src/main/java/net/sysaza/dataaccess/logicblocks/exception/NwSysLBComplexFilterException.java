/*
 * Exception for complex filter expression errors, where each nested code maps to a resource bundle
 * key. No code carries a severity of its own, so the lookup falls back to the outer class's static
 * ERROR default. Constructors forward the code, an optional cause and the message arguments to
 * NwSysException.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBComplexFilterException extends NwSysException
{

  public enum ErrorCode implements ErrorCodeBase
  {

    DEFAULT("CFE-00000", null),
    INVALID_COMPLEX_EXPRESSION_KEY("CFE-00001"),
    INVALID_FETCH_EXPRESSION_KEY("CFE-00002"),
    DUPLICATE_DYNAMIC_EXPRESSION("CFE-00003"),
    INVALID_COMPLEX_EXPRESSION_REPLACE_KEY("CFE-00004"),
    DUPLICATE_COMPLEX_EXPRESSION_KEY("CFE-00005");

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
      // Every code here, DEFAULT included, has a null severity, so this always returns ERROR.
      return errorLogSeverity == null ? NwSysLBComplexFilterException.errorLogSeverity : errorLogSeverity;
    }

    public @NonNull String getErrorType()
    {
      // Going two steps out from the constant reaches the outer class, giving
      // "nwsyslbcomplexfilterexception" for every code.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  /**
   * The enum lookup reads this field at call time, so changing it changes the severity of all
   * codes at once.
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

  public NwSysLBComplexFilterException(ErrorCode errorCode, @Nullable String... args)
  {
    super(errorCode, args);

  }

  public NwSysLBComplexFilterException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
