/*
 * Runtime exception for logic-block execution failures, keyed by a LogicBlockExecutionErrorCode
 * instead of a nested enum. Each of its three constructors forwards its arguments unchanged to
 * NwRuntimeException, and the last also passes a displayCausedBy flag through.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwLBRuntimeException extends NwRuntimeException {

  public NwLBRuntimeException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  public NwLBRuntimeException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  public NwLBRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
    super(cause, displayCausedBy, errorCode, args);
  }
}
