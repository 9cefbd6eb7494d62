/*
 * Exception whose nested codes cover missing DSN settings, missing lists and names, and values of
 * the wrong type. It is built on NwSysLBRunTimeException, not NwSysException as most of its
 * sibling classes are. No code sets a severity of its own, so every code falls back to the outer
 * class's INFO default. Constructors forward the code, an optional cause and the message arguments
 * to the parent.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBDSNException extends NwSysLBRunTimeException
{

  public enum ErrorCode implements ErrorCodeBase
  {

    DEFAULT("DSNE-00000"   ,null),
    MISSING_TABLESCHEMA_DSN("DSNE-00005"),
    MISSING_DOCSOURCE_NAME("DSNE-00006"),
    MISSING_HDSTRUCTURENAME("DSNE-00007"),
    MISSING_HEADER_DETAIL_DSN("DSNE-00008"),
    MISSING_DSNTYPE("DSNE-00009"),
    NO_STRING("DSNE-00010"),
    NO_BOOLEAN("DSNE-00011"),
    NO_MULTISELECT_FIELDNAME("DSNE-00015"),
    MISSING_LIST("DSNE-00020"),
    MISSING_PARENTDSNNAME("DSNE-00025"),
    MISSING_PARENTSUBTABLEFIELDNAME("DSNE-00026"),
    MISSING_TEMPTABLENAME("DSNE-00030");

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
      // With no per-code severity, every code here, DEFAULT included, resolves to INFO rather than
      // the ERROR default used by the diff tool and complex filter exceptions.
      return errorLogSeverity == null ? NwSysLBDSNException.errorLogSeverity : errorLogSeverity;
    }

    public @NonNull String getErrorType()
    {
      // This yields "nwsyslbdsnexception" for every code, taken from the outer class name.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  /**
   * This field is the only source of severity for these codes, so raising it to ERROR would change
   * every code.
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public NwSysLBDSNException(ErrorCode errorCode, @Nullable String... args)
  {
    super(errorCode, args);

  }

  public NwSysLBDSNException(@NonNull Throwable cause, ErrorCode errorCode,
      @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
