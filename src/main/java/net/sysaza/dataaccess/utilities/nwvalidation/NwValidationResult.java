package net.sysaza.dataaccess.utilities.nwvalidation;

import net.sysaza.dataaccess.utilities.exceptions.NwSysValidationResultExceptions;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Pseudo Funtional Interface
 * Returned from multiple NWValidation Validators
 * Utilized in combination with NWValidation to throw exceptions or to be used as a
 * conditional to prompt the execution of a function
 */

public class NwValidationResult {

	private boolean valid;
	/**
	 * This is true only for the result from passThrough, and it makes every throwIf method return
	 * without throwing. In that case valid stays false and message stays null.
	 */
	private boolean isPassThrough;
	private String message;

	/**
	 * Creates a NwValidationResult with the given validity and message.
	 * Chained throwIf methods throw exceptions based on the initial NwValidation provided.
	 * @param valid boolean to indicate if there is internal validity
	 * @param message String object for exception
	 */

	private NwValidationResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	/**
	 * Alternate Constructor for NwValidation Pass Through
	 * @param isPassThrough
	 */
	private NwValidationResult(boolean isPassThrough) {
		this.isPassThrough = isPassThrough;
	}

	// ********* Providers

	/**
	 * returns the given NwValidation if this result is true, otherwise a pass-through validation
	 * @param validator the NwValidation
	 * @param <K> the type. best to use with something you want to pre check in batch
	 * @return returns a NwValidation within chain
	 */

	public <K> NwValidation<K> then(NwValidation<K> validator) {
		// A failed result chains into a NOP validation, so the next validate gives a pass-through
		// and none of the throwIf calls after it fire.
		return isTrue() ? validator : NwValidatorNOP.passThrough();
	}

	/**
	 * Chains a validation that will be evaluated as the second validation
	 * @param validator
	 * @param <K>
	 * @return returns the NwValidation chained from the previous result
	 */

	public <K> NwValidation<K> orIf(NwValidation<K> validator) {
		// This ignores the current result and always hands back the given validation, whatever the
		// outcome before it.
		return validator;
	}

	// ********* Exception Throwing Methods

	/**
	 * throws a new NwException if validation is true. Good if you want to prevent an action occurring.
	 * @param message
	 * @return returns this result if no exception is thrown
	 * @throws NwException
	 */

	public NwValidationResult throwIfValid(String message) throws NwException {
		if (isPassThrough) {
			return this;
		}

		if (isTrue()) {
			// DOUBLE_MESSAGE carries the caller's text and the result's message. After ok() the
			// result's message is null unless setMessage was used.
			throw new NwSysValidationResultExceptions(NwSysValidationResultExceptions.ErrorCode.DOUBLE_MESSAGE, message, getMessage());
		}

		return this;
	}

	/**
	 * Throws a NwException if validation is valid. Uses the default message from the chained Validation.
	 * @return returns this result if no exception is thrown
	 * @throws NwException
	 */
	public NwValidationResult throwIfValid() throws NwException {
		if (isPassThrough) {
			return this;
		}

		if (isTrue()) {
			throw new NwSysValidationResultExceptions(NwSysValidationResultExceptions.ErrorCode.SINGLE_MESSAGE, getMessage());
		}

		return this;
	}

	/**
	 * Throws a NwException if validation is invalid. Makes use of user created custom message.
	 * @param message
	 * @return returns this result if no exception is thrown
	 * @throws NwException
	 */
	public NwValidationResult throwIfInvalid(final String message) throws NwException {
		if (isPassThrough) {
			return this;
		}

		// A pass-through is already handled above. Without that check its false validity would
		// make it throw here.
		if (isFalse()) {
			throw new NwSysValidationResultExceptions(NwSysValidationResultExceptions.ErrorCode.DOUBLE_MESSAGE, message, getMessage());
		}

		return this;
	}

	/**
	 * Throws a NwException if validation is invalid. Uses the default message from the chained Validation.
	 * @return returns this result if no exception is thrown
	 * @throws NwException
	 */
	public NwValidationResult throwIfInvalid() throws NwException {
		if (isPassThrough) {
			return this;
		}

		if (isFalse()) {
			throw new NwSysValidationResultExceptions(NwSysValidationResultExceptions.ErrorCode.SINGLE_MESSAGE, getMessage());
		}

		return this;
	}

	// ********* Validation Boolean Getters

	/**
	 * Sets the message of this result.
	 * @param message the message
	 */
	public NwValidationResult setMessage(String message) {
		// This changes the result in place, so any other holder of the same instance sees the new
		// message.
		this.message = message;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public boolean isTrue() {
		return this.valid;
	}

	public boolean isFalse() {
		return !this.valid;
	}

	// ********* Constructors

	public static NwValidationResult ok() {
		// The message is null, so throwIfValid uses a null message unless setMessage is called
		// first.
		return new NwValidationResult(true, null);
	}

	public static NwValidationResult fail(String message) {
		return new NwValidationResult(false, message);
	}

	/**
	 * Constructor to create a passedThrough NwValidation.
	 * Its throwIf methods never throw, and chains built from it with then are also passedThrough.
	 * @return returns a pass-through NwValidationResult
	 */
	static NwValidationResult passThrough() {
		// The valid flag stays false here. Only isPassThrough keeps the throwIf methods from
		// firing, while isTrue still reports false.
		return new NwValidationResult(true);
	}
}
