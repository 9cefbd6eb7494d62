/*
 * Defines the exception raised by copy operations together with its error codes. Each code carries
 * a resource-bundle key and a log severity, and the constructors pass the code, optional cause and
 * message arguments on to NwAppException. Error type is derived from the enclosing class name
 * rather than stored.
 */
package net.sysaza.dataaccess.copyservice.exceptions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class NwAppCopyException extends NwAppException {

  public enum ErrorCode implements ErrorCodeBase {
    /**
     * Passing null explicitly still ends up as INFO severity, the same as the one-argument
     * constructor.
     */
    EXEC_COPY_ERROR("CPY-00000", null),
    NO_TABLE_SCHEMA_ERROR("CPY-00001"),
    APPLICATION_TYPE_MISSING("CPY-00003"),
    APPLICATION_TYPE_NOT_SUPPORTED("CPY-00004"),
    READ_ONLY_APP_NOT_SUPPORTED("CPY-00005"),
    BDM_NOT_CREATED("CPY-00006"),
    TABLESCHEMA_TYPE_NOT_SUPPORTED("CPY-00007"),
    DETAIL_TABLE_APP_MISMATCH("CPY-00008"),
    AGGREGATE_OPERATION_ERROR("CPY-00009"),
    NATE_INSERTION_ERROR("CPY-00010"),
    MULTIPLE_RECORD_ERROR("CPY-00011"),
    MISSING_RECORD_ERROR("CPY-00012"),
    NATE_FETCH_ERROR("CPY-00013"),
    COPY_FETCH_ERROR("CPY-00014"),
    SINGLE_DATA_RECORD_ERROR("CPY-00015"),
    READ_ONLY_DETAILAPP_NOT_SUPPORTED("CPY-00016"),
    DETAIL_TABLE_HDAPP_MISMATCH("CPY-00017"),
    DETAIL_APPS_ALREADY_EXIST("CPY-00018"),
    FETCH_SUBTABLE_DATA_ERROR("CPY-00019"),
    SPARSE_TABLE_ERROR("CPY-00020"),
    COPY_ACTIONS_FAILED("CPY-00021"),
    FETCH_COPIED_RECORD_ERROR("CPY-00022"),
    /**
     * These keys use text suffixes, unlike the numbered codes above.
     */
    NOT_A_TEMPLATE_RECORD("CPY-NOT_A_TEMPLATE_RECORD"),
    NOT_A_RECURRING_TEMPLATE("CPY-NOT_A_RECURRING_TEMPLATE");

    private final String value;
    private final ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull final String value) {
      this(value, null);
    }

    ErrorCode(@NonNull final String value, @Nullable final ErrorLogSeverity errorLogSeverity) {
      this.value = value;
      // A null severity falls back to INFO, so getErrorLogSeverity never returns null.
      this.errorLogSeverity = Objects.requireNonNullElse(errorLogSeverity, ErrorLogSeverity.INFO);
    }

    public @NonNull String getResourceBundleKey() {
      return this.value;
    }

    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
      return this.errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // An enum constant's declaring class is ErrorCode, and ErrorCode's declaring class is
      // NwAppCopyException, so this returns "nwappcopyexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  public NwAppCopyException(
      @NonNull final Throwable cause,
      final ErrorCode errorCode,
      @Nullable final String... messageArguments) {
    super(cause, errorCode, messageArguments);
  }

  /**
   * displayCausedBy is forwarded unchanged to the superclass.
   */
  public NwAppCopyException(
      @NonNull final Throwable cause,
      final boolean displayCausedBy,
      final ErrorCode errorCode,
      @Nullable final String... messageArguments) {
    super(cause, displayCausedBy, errorCode, messageArguments);
  }

  /**
   * Used where there is no underlying cause, e.g. NOT_A_RECURRING_TEMPLATE with the template name
   * as its argument.
   */
  public NwAppCopyException(final ErrorCode errorCode, final String... messageArguments) {
    super(errorCode, messageArguments);
  }
}
