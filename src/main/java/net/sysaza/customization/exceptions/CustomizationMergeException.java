/*
 * Defines the exception for customization merge failures and its own set of error codes. Every
 * code reports the fixed error type "customizationexceptions" and logs at INFO. Both constructors
 * pass straight to NwSysCustomizationException and accept any NwCustomizationErrorCode, so this
 * exception can also carry codes from other enums.
 */
package net.sysaza.customization.exceptions;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CustomizationMergeException extends NwSysCustomizationException {
	private static final String RESOURCE_FILE_NAME = "customizationexceptions";

	public static enum ErrorCode implements NwCustomizationErrorCode {
		/**
		 * MISSING_ARGS is the only code with a GE key; every other code here uses a CM key.
		 */
		MISSING_ARGS("GE-0001"), CUSTOM_MERGE_FAIL("CM-0001"), CUSTOM_MERGE_TABLE_NOT_SUPPORTED(
				"CM-0002"), CUSTOM_MERGE_SCRIPT_NOT_FOUND("CM-0003"), CUSTOM_MERGE_SCRIPT_FETCH_FAILED(
						"CM-0004"), CUSTOM_MERGE_INVALID_TENANT_OR_ZONE("CM-0005"), CUSTOM_MERGE_INVALID_TABLE(
								"CM-0006"), CUSTOM_MERGE_INVALID_PARAMETERS("CM-0007"), CUSTOM_MERGE_UPDATE_FAILED(
										"CM-0008"), CUSTOM_MERGE_NO_UPDATED_RECS_RETURNED(
												"CM-0009"), CUSTOM_MERGE_NULL_OBJECT_OR_CONTEXT(
														"CM-0011"), CUSTOM_MERGE_BASE_VERSION_CHANGED(
																"CM-0012"), CUSTOM_MERGE_ACTION_DELTA_CREATION_FAILED(
																		"CM-0013"), CUSTOM_MERGE_TERMINATED(
																				"CM-0014"), OBJECT_DID_NOT_UPDATE(
																						"CM-0015"), CONFLICTING_MODES_ALL_OBJECTS(
																								"CM-0016"), OBJECT_MODE_WITH_NO_OBJECTS(
																										"CM-0017"), NO_TENANTS_TO_MERGE(
																												"CM-0018"), NO_TABLES_TO_MERGE(
																														"CM-0019"), CAN_NOT_MERGE_IN_BASE_TENANT(
																																"CM-0020");

		private String value;

		ErrorCode(String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			return value;
		}

		@Override
		public @NonNull String getErrorType() {
			// Unlike the parent's enum, which builds its error type from the enclosing class name,
			// this returns the fixed constant, so every merge code reports the same error type.
			return RESOURCE_FILE_NAME;
		}

		public ErrorLogSeverity getErrorLogSeverity() {
			// Merge codes carry no per-code severity, so each one logs at INFO.
			return ErrorLogSeverity.INFO;
		}
	}

	public CustomizationMergeException(NwCustomizationErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public CustomizationMergeException(Throwable cause, boolean displayCausedBy, NwCustomizationErrorCode errorCode,
			@Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
