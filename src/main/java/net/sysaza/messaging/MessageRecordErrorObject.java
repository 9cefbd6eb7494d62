/*
 * Records one message error as a description plus the message and stack trace of an optional
 * exception. The fields are stored under fixed keys for data mapping and rendered as JSON text.
 */
package net.sysaza.messaging;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A single message error: description, exception message and stack trace.
 */
@NwDataEnabled
public class MessageRecordErrorObject {

  /**
   * These keys name both the mapped data fields and the JSON fields written by toString, so
   * changing one changes both.
   */
  private static final String ERROR_DESC_KEY = "ErrorDescription";
  private static final String EXCEPTION_MSG_KEY = "ExceptionMessage";
  private static final String STACK_TRACE_KEY = "StackTrace";

  @NwDataField(key = ERROR_DESC_KEY)
  private String errorDescription;

  @NwDataField(key = EXCEPTION_MSG_KEY)
  private String exceptionMessage;

  @NwDataField(key = STACK_TRACE_KEY)
  private String stackTrace;

  /**
   * Leaves every field null.
   */
  public MessageRecordErrorObject() {

  }

  public MessageRecordErrorObject(@NonNull String errorDescription, @Nullable Throwable t) {
    this.errorDescription = errorDescription;
    // Without an exception, the message and stack trace stay null.
    this.exceptionMessage = (t != null) ? t.getMessage() : null;
    this.stackTrace = (t != null) ? ExceptionUtils.getStackTrace(t) : null;
  }

  @Override
  public String toString() {
    // Null fields are still written, as JSON nulls.
    return new Document()
        .append(ERROR_DESC_KEY, errorDescription)
        .append(EXCEPTION_MSG_KEY, exceptionMessage)
        .append(STACK_TRACE_KEY, stackTrace)
        .toJson();
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public String getStackTrace() {
    return stackTrace;
  }

  /**
   * Builds a string for all errors
   * @param errors Errors from message execution
   * @return Each error as JSON, one per line
   */
  public static String buildMultipleErrorString(List<MessageRecordErrorObject> errors) {
    // Null and empty lists give an empty string; otherwise each error's JSON is followed by a
    // newline, the last one included.
    if (CollectionUtils.isEmpty(errors)) {
      return "";
    } else {
      StringBuilder errString = new StringBuilder();
      errors.forEach(e -> errString.append(e).append("\n"));
      return errString.toString();
    }
  }
}
