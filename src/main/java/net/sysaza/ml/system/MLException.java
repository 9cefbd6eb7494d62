package net.sysaza.ml.system;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * NwException for Exceptions that arise in the ML system.
 */
public class MLException extends NwException
{
	/**
	 * Codes are grouped by range: 1000s for LBCaller, 1100s for API, 1200s for store and 1300s for
	 * validation. Each value is also the resource bundle key, so a new code needs a matching
	 * bundle entry.
	 */
	public enum MLErrorCode implements ErrorCodeBase
	{
		// @formatter:off

        // LBCaller Error Codes
        INVALID_MODEL_TYPE("MLE-1000"),
        INVALID_ALGORITHM("MLE-1001"),
        INSTANCE_PARSE_ERROR("MLE-1002"),
        INVALID_DATA_SOURCE("MLE-1003"),
        TRAIN_MODEL_ERROR("MLE-1004"),
        MODEL_LOAD_ERROR("MLE-1005"),
        EMPTY_DATA_SOURCE("MLE-1006"),
        MULTIPLE_MODELS("MLE-1007"),
        GENERATE_ATTR_ERROR("MLE-1008"),
        GENERATE_TEXT_ATTRS_ERROR("MLE-1009"),
        MODEL_DEF_LOAD_ERROR("MLE-1010"),

        // API Error Codes
        INACTIVE_MODEL_ERROR("MLE-1100"),
        RUN_MODEL_ERROR("MLE-1101"),
        FETCH_RECORD_ERROR("MLE-1102"),
        UPDATE_MODEL_ERROR("MLE-1103"),

        // Store Error Codes
        STORE_LOAD_ERROR("MLE-1200"),
        STORE_SAVE_ERROR("MLE-1201"),
        MISSING_STORE("MLE-1202"),

        // Validation Error Codes
        MISSING_ATTRIBUTES("MLE-1300"),
        MISSING_DATA_SOURCES("MLE-1301"),
        MISSING_CLASS_ATTRIBUTE("MLE-1302"),
        MISSING_JOIN_DEFS("MLE-1303"),
        MULTIPLE_OUTPUTS("MLE-1304"),
        INVALID_ATTRIBUTE("MLE-1305"),
        INVALID_JOIN_DEFS("MLE-1306"),
        MISMATCH_BDM_TYPE("MLE-1307"),
        INVALID_DATE_CLASS_ATTR("MLE-1308"),
        INVALID_ONE_CLASS_SVM_CLASS_ATTR("MLE-1309");

        // @formatter:on

		private final String value;
		/**
		 * Always null because no constructor sets it, so every code falls back to the default log
		 * severity.
		 */
		private final ErrorLogSeverity errorLogSeverity = null; // optional, used to
																// override default
																// value of error
																// log severity

		MLErrorCode(String value)
		{
			this.value = value;
		}

		/**
		 * Returns the key of the resource bundle entry holding the error message,
		 * which is the error code itself.
		 *
		 * @see #getErrorType()
		 */
		public @NonNull String getResourceBundleKey()
		{
			return value;
		}

		/**
		 * Returns the error category used to look up the error messages: the
		 * lower case simple name of the enclosing exception class.
		 *
		 * @return The exception category.
		 */
		@Override
		public @NonNull String getErrorType()
		{
			// Resolves to the enclosing class name in lower case, so the result is "mlexception"
			// for every code. Renaming MLException changes the category used to look up messages.
			return MLErrorCode.class.getDeclaringClass().getSimpleName().toLowerCase();
		}

		/**
		 * Returns the error log severity of this error code.
		 *
		 * @return always null here.
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity()
		{
			return errorLogSeverity;
		}
	}

	/**
	 * The args fill in the placeholders of the message for the given code, for example the
	 * attribute names joined by commas for INVALID_ATTRIBUTE.
	 */
	public MLException(@NonNull ErrorCodeBase errorCode, @Nullable String... args)
	{
		super(errorCode, args);
	}

	@SuppressWarnings("nls")
	public MLException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode,
			@Nullable String... args)
	{
		super(cause, errorCode, args);
	}
}
