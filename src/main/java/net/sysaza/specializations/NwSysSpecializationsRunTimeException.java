package net.sysaza.specializations;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Specializations System Errors. */
public class NwSysSpecializationsRunTimeException extends NwRuntimeException {

  /**
   * Severity used by every error code below whose own severity is unset, which holds for all of
   * them because no constructor assigns one.
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  /** Specializations error codes enumeration. */
  public enum ErrorCode implements ErrorCodeBase {
    NULL_PARAMS("SRE-00000"),
    UNAUTHORIZED_ACTIVATION("SRE-00001"),
    CREATING_AUTH_RECORD_IN_NONBASE_TENANT("SRE-00002"),
    CREATE_MSG_TEMPL_ERROR("SRE-00003"),
    CREATE_MSG_DEF_ERROR("SRE-00004"),
    CREATE_MSG_INPUTS_ERROR("SRE-00005"),
    CANNOT_DELETE_ACTIVE_SOLUTION("SRE-00006"),
    CANNOT_DELETE_RELEASED_SOLUTION("SRE-00007"),
    CANNOT_DELETE_ACTIVE_LOCALIZATION("SRE-00008"),
    CANNOT_DELETE_RELEASED_LOCALIZATION("SRE-00009");

    /**
     * Doubles as the resource bundle key, so each code must stay unique and match a bundle entry.
     */
    @NonNull private String value;
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // Falls back to the class-wide INFO level whenever the per-code field is null.
      return errorLogSeverity == null ? NwSysSpecializationsRunTimeException.errorLogSeverity : errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // Goes up two levels, from the enum to this exception class, so the error type reads
      // "nwsysspecializationsruntimeexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  /**
   * Constructs a new {@link NwSysSpecializationsRunTimeException} with the provided NwBundleKey, and optional
   * parameters if present in the NwBundleKey value.
   *
   * @param nwBundleKey the error code
   * @param params the message parameters
   */
  public NwSysSpecializationsRunTimeException(ErrorCode nwBundleKey, @Nullable String... params) {
    super(nwBundleKey, params);
  }

  /**
   * Constructs a new {@link NwSysSpecializationsRunTimeException} with the provided NwBundleKey and cause.
   *
   * @param cause the cause of this exception
   * @param nwBundleKey the error code
   * @param params the message parameters
   */
  public NwSysSpecializationsRunTimeException(
      @NonNull Throwable cause, ErrorCode nwBundleKey, @Nullable String... params) {
    super(cause, nwBundleKey, params);
  }

  /**
   * Constructs a new {@link NwSysSpecializationsRunTimeException} with the provided NwBundleKey, cause and optional
   * parameters if present in the NwBundleKey value.
   *
   * @param cause the cause of this exception
   * @param prependCauseMessage indicates whether the cause should be displayed
   * @param nwBundleKey the error code
   * @param params the message parameters
   */
  public NwSysSpecializationsRunTimeException(
      @NonNull Throwable cause, boolean prependCauseMessage, ErrorCode nwBundleKey, @Nullable String... params) {
    super(cause, prependCauseMessage, nwBundleKey, params);
  }
}
