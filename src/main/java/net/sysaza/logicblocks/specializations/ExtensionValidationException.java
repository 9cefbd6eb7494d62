package net.sysaza.logicblocks.specializations;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unchecked error raised when extension validation fails, carrying an error code and message
 * arguments.
 */
public class ExtensionValidationException extends NwRuntimeException {

	/**
	 * Constructor that sets just the error code and the messages.
	 *
	 * @param errorCode
	 *            The error code.
	 * @param messages
	 *            Messages.
	 */
	public ExtensionValidationException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... messages) {
		// The messages fill the error code's message, so their order must match what that code
		// expects.
		super(errorCode, messages);
	}

	/**
	 * Constructor that sets the enclosed Throwable, the error code, and the messages.
	 *
	 * @param cause
	 *            A reference to the enclosed Throwable.
	 * @param errorCode
	 *            The error code.
	 * @param messages
	 *            Messages.
	 */
	public ExtensionValidationException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode,
			@Nullable String... messages) {
		// Use this form to keep the underlying failure as the cause.
		super(cause, errorCode, messages);
	}
}
