package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The NwSysNateTemplateException is used for NATE template issues, such as a missing or duplicate template name.
 */
public class NwSysNateTemplateException extends NwSysException {
  /**
   * Every code in this exception reports TRACE severity through getErrorLogSeverity.
   */
  protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.TRACE;

  /**
   * Error code enumeration for NwSysNateTemplateException. To use the replacement of variables in error
   * messages, the getTranslatedMessage method which returns a FormattedErrorMessage object
   * must be used. See NwException documentation for more details.
   */
  public enum ErrorCode implements ErrorCodeBase {
    TEMPLATE_NAME_ALREADY_EXISTS("NATE-TEMPLATE_NAME_ALREADY_EXISTS"),
    TEMPLATE_INFO_OBJECT_MISSING("NATE-TEMPLATE_INFO_OBJECT_MISSING"),
    TEMPLATE_NAME_MISSING("NATE-TEMPLATE_NAME_MISSING"),
    TEMPLATE_TYPE_MISSING("NATE-TEMPLATE_TYPE_MISSING"),
    TEMPLATE_APP_INFO_MISSING("NATE-TEMPLATE_APP_INFO_MISSING");

    private final String value;
    
    ErrorCode(@NonNull String value) {
      this.value = value;
    }
    
    public @NonNull String getResourceBundleKey() {
      return value;
    }
    
    public ErrorLogSeverity getErrorLogSeverity() {
      return ERROR_LOG_SEVERITY;
    }
    
    @Override
    public @NonNull String getErrorType() {
      // Resolves to the outer class name lowercased: "nwsysnatetemplateexception".
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  /**
   * Only this class's own ErrorCode is accepted here.
   */
  public NwSysNateTemplateException(NwSysNateTemplateException.ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  /**
   * Messages for LB_ACTION_FAILED are built by getFormattedErrorMessagesList; all other codes use
   * the inherited message list.
   */
  @Override
  public @NonNull List<FormattedErrorMessage> getMessageList(Locale locale) {
    // Compares against an NwSysNateException code, which the constructor's parameter type never
    // lets this exception hold, so the super branch is what runs.
    if (errorCode == NwSysNateException.ErrorCode.LB_ACTION_FAILED) {
      return getFormattedErrorMessagesList(locale);
    } else {
      return super.getMessageList(locale);
    }
  }
}
