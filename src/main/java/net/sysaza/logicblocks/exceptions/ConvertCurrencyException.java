/*
 * Unchecked exception, since it extends NwRuntimeException, so throwers need not declare it; it
 * carries a LogicBlockExecutionErrorCode plus optional message arguments.
 */
package net.sysaza.logicblocks.exceptions;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception that is thrown during the execution of
 * {@link net.sysaza.logicblocks.systemlogic.nwapp.currency.ConvertCurrency} logic block.
 */
public class ConvertCurrencyException extends NwRuntimeException {
    public ConvertCurrencyException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Both constructors forward their arguments unchanged to the superclass; use this one to keep
     * the underlying Throwable as the cause.
     */
    public ConvertCurrencyException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
