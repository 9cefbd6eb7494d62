/*
 * Exception for logic-block planner errors, covering parameter data, context and data tables,
 * indexes, conditional operators and score enumerations. Each nested code maps to a resource
 * bundle key. Eighteen codes pin their severity to ERROR. The other seventeen, DEFAULT included,
 * fall back to the outer class's INFO default. Constructors forward the code, an optional cause
 * and the message arguments to NwSysException.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBPlannerException extends NwSysException
{

  public enum ErrorCode implements ErrorCodeBase
  {

    /**
     * DEFAULT passes null explicitly, which the lookup treats the same as omitting the severity,
     * so DEFAULT reports INFO.
     */
    DEFAULT("LBP-00000"   ,null),
    MISSING_LB_PARAMETER_DATA("LBP-00001", ErrorLogSeverity.ERROR),
    MISSING_CONTEXT_TABLE_NAME("LBP-00002", ErrorLogSeverity.ERROR),
    /**
     * The invalid-name and invalid-key-field codes use the one-argument constructor, so they
     * report INFO while the missing-name codes around them report ERROR.
     */
    INVALID_CONTEXT_TABLE_NAME("LBP-00003"),
    INVALID_CONTEXT_TABLE_KEY_FIELD_NAME("LBP-00004"),
    NULL_CONTEXT_TABLE_DATA("LBP-00005", ErrorLogSeverity.ERROR),
    NULL_FILTER_INFO("LBP-00006", ErrorLogSeverity.ERROR),
    MISSING_CONTEXT_TABLE_KEY_FIELD("LBP-00007"),
    MISSING_PLANNER_ENTITY_NWID("LBP-00008", ErrorLogSeverity.ERROR),
    MISSING_DATA_TABLE_NAME("LBP-00009", ErrorLogSeverity.ERROR),
    MISSING_DATA_TABLE_DATA("LBP-00010"),
    MISSING_TABLE_NAME("LBP-00011", ErrorLogSeverity.ERROR),
    MISSING_TABLE_TYPE("LBP-00012", ErrorLogSeverity.ERROR),
    INVALID_TABLE_TYPE("LBP-00013", ErrorLogSeverity.ERROR),
    MISSING_CONDITIONAL_OPERATOR("LBP-00014", ErrorLogSeverity.ERROR),
    INVALID_CONDITIONAL_OPERATOR("LBP-00015", ErrorLogSeverity.ERROR),
    /**
     * MISSING_COMPARE_TO_VALUE stays at INFO, although the operator codes just before it report
     * ERROR.
     */
    MISSING_COMPARE_TO_VALUE("LBP-00016"),
    MISSING_CONTEXT_TABLE_FIELD("LBP-00017", ErrorLogSeverity.ERROR),
    INVALID_CONTEXT_TABLE_FIELD_INSERTED("LBP-00018"),
    MISSING_CONTEXT_TABLE_KEY_FIELD_ON_INSERT("LBP-00019"),
    INSERTING_NULL_RECORD("LBP-00020", ErrorLogSeverity.ERROR),
    MISSING_CONTEXT_TABLE_INDEX("LBP-00021", ErrorLogSeverity.ERROR),
    MISSING_CONTEXT_TABLE_INDEX_LIST("LBP-00022", ErrorLogSeverity.ERROR),
    INVALID_FETCH_CONTEXT_TABLE_FILTERS("LBP-00023"),
    MISSING_CONTEXT_TABLE_RECORD_IN_INDEX("LBP-00024", ErrorLogSeverity.ERROR),
    MISSING_CONTEXT_TABLE_DATA_FOR_INDEX("LBP-00025", ErrorLogSeverity.ERROR),
    MISSING_INDEX_FOR_CONTEXT_TABLE("LBP-00026", ErrorLogSeverity.ERROR),
    /**
     * From here to the end no code sets a severity, so all the return-type and score codes report
     * INFO.
     */
    MISSING_RETURN_TYPE("LBP-00027"),
    INVALID_SCORE_OPERATION("LBP-00028"),
    INVALID_OPERATION("LBP-00029"),
    INVALID_SCORE_ENUMERATION("LBP-00030"),
    MISSING_SCORE_ENUMERATION("LBP-00031"),
    MISSING_SCORE_ENUMERATION_TYPE("LBP-00032"),
    MISSING_SCORE_ENUMERATION_VALUE("LBP-00033"),
    MISSING_SCORE("LBP-00034");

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
      // For example, MISSING_TABLE_TYPE returns its own ERROR, while MISSING_SCORE has none and
      // returns the class INFO.
      return errorLogSeverity == null ? NwSysLBPlannerException.errorLogSeverity : errorLogSeverity;
    }

    public @NonNull String getErrorType()
    {
      // This gives "nwsyslbplannerexception" for every code.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public NwSysLBPlannerException(ErrorCode errorCode, @Nullable String... args)
  {
    super(errorCode, args);

  }

  public NwSysLBPlannerException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
