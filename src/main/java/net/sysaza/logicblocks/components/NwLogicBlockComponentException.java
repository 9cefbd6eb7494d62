/*
 * Runtime exception for Logic Block components. It carries a LogicBlockExecutionErrorCode and
 * optional string arguments, with or without a cause, and hands everything to NwRuntimeException.
 */
package net.sysaza.logicblocks.components;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception raised by Logic Block components.
 */
public class NwLogicBlockComponentException extends NwRuntimeException {

  public NwLogicBlockComponentException(@NonNull LogicBlockExecutionErrorCode errorCode,
      @Nullable String... args) {
    super(errorCode, args);
  }

  public NwLogicBlockComponentException(@NonNull Throwable cause,
      @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
    // With a cause, the superclass constructor also receives a true flag that the other
    // constructor does not pass.
    super(cause, true, errorCode, args);
  }
}
