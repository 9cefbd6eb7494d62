/*
 * Executor error type whose codes map to resource bundle keys prefixed "LBEE-". Each code reports
 * as its error type the lowercase simple name of the class enclosing the enum, and codes with no
 * severity of their own fall back to the class-wide INFO severity. One constructor passes a code
 * and its format arguments on, and the other also attaches a cause, passing true to
 * NwRuntimeException.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("serial")
public class NwSysLBExecutorException extends NwRuntimeException {
  public enum ErrorCode implements ErrorCodeBase {
    /**
     * DEFAULT passes a null severity explicitly, which has the same effect as the one-argument
     * constructor the other codes use, so every code currently reports INFO.
     */
    DEFAULT ("LBEE-Default", null)
    , UNBALANCED_CALLS ("LBEE-UnbalancedCalls")
      , SYSTEM_CONTEXT ("LBEE-SystemContext")
      , EXECUTION_FAILED ("LBEE-ExecutionFailed")
      , ERROR_CREATING_LOGIC_BLOCK ("LBEE-ErrorCreatingLogicBlockInstance")
      , EXCESSIVE_CALL_DEPTH ("LBEE-ExcessiveCallDepth")
      ;

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    private ErrorCode (@NonNull String value) {
        this.value = value;
      }

    private ErrorCode (@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
      this.value = value;
      this.errorLogSeverity = errorLogSeverity;
    }

    public @NonNull String getResourceBundleKey () {
      return this.value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return this.errorLogSeverity == null ? NwSysLBExecutorException.errorLogSeverity : this.errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType () {
      // The constant's declaring class is ErrorCode, and that class's declaring class is
      // NwSysLBExecutorException, so this yields "nwsyslbexecutorexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  };

  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public NwSysLBExecutorException(ErrorCode errorCode, @Nullable String ... args) {
    super(errorCode, args);
  }

  public NwSysLBExecutorException(@NonNull Throwable cause, ErrorCode errorCode,
                                  @Nullable String ... args) {
    super(cause, true, errorCode, args);
  }
}
