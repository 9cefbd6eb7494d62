/*
 * Exception for FEEL expression errors, where each nested code maps to a resource bundle key. Six
 * codes pin their severity to ERROR. DEFAULT, BOUND_MISMATCH and the two invalid-expression codes
 * fall back to the outer class's INFO default. Constructors forward the code, an optional cause
 * and the message arguments to NwSysException.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBFeelExpressionException extends NwSysException
{
  public enum ErrorCode implements ErrorCodeBase
  {

    DEFAULT("LBFEE-00000"   ,null),
    INVALID_MATH_EXPRESSION_RESULT("LBFEE-00001", ErrorLogSeverity.ERROR),
    /**
     * The two invalid-expression codes use the one-argument constructor, so they report INFO even
     * though the codes around them report ERROR.
     */
    INVALID_FEEL_EXPRESSION("LBFEE-00002"),
    INVALID_FEEL_EXPRESSION_WITH_ERROR("LBFEE-00003"),
    INVALID_DEFAULT_COMPONENT_VALUE("LBFEE-00004", ErrorLogSeverity.ERROR),
    MISSING_INPUT_VARIABLE_COMPONENTS("LBFEE-00005", ErrorLogSeverity.ERROR),
    MISSING_INPUT_FIELD_COMPONENTS("LBFEE-00006", ErrorLogSeverity.ERROR),
    NESTED_SUMMATION_FUNCTION("LBFEE-00007", ErrorLogSeverity.ERROR),
    INVALID_SUMMATION_PARAMETERS("LBFEE-00008", ErrorLogSeverity.ERROR),
    BOUND_MISMATCH("LBFEE-00009");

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
      // For example, INVALID_FEEL_EXPRESSION has no severity and returns INFO, while
      // NESTED_SUMMATION_FUNCTION returns its own ERROR.
      return errorLogSeverity == null ? NwSysLBFeelExpressionException.errorLogSeverity : errorLogSeverity;
    }

    public @NonNull String getErrorType()
    {
      // This gives "nwsyslbfeelexpressionexception" for every code.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public NwSysLBFeelExpressionException(ErrorCode errorCode, @Nullable String... args)
  {
    super(errorCode, args);

  }

  public NwSysLBFeelExpressionException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
