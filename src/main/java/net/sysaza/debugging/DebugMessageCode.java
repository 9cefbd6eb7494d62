package net.sysaza.debugging;

import net.sysaza.utilities.exceptions.MessageCode;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Message codes used by classes in the Debugging package.
 */
@SuppressWarnings("nullness")
public enum DebugMessageCode implements MessageCode {
	/**
	 * Each constant's value is the resource bundle key used to look up its localized text.
	 */
	COPY_SUMMARY("DMC-COPY_SUMMARY"),
	COPY_NOTIFICATION_MESSAGE("DMC-COPY_NOTIFICATION_MESSAGE"),
	DATA_IMPORT_SUMMARY("DMC-DATA_IMPORT_SUMMARY"),
	DATA_IMPORT_NOTIFICATION_MESSAGE("DMC-DATA_IMPORT_NOTIFICATION_MESSAGE"),
	DATA_EXPORT_SUMMARY("DMC-DATA_EXPORT_SUMMARY"),
	DATA_EXPORT_NOTIFICATION_MESSAGE("DMC-DATA_EXPORT_NOTIFICATION_MESSAGE"),
	LOGIC_BLOCK_SUMMARY("DMC-LOGIC_BLOCK_SUMMARY"),
	LOGIC_BLOCK_NOTIFICATION_MESSAGE("DMC-LOGIC_BLOCK_NOTIFICATION_MESSAGE"),
	NATE_COMMIT_SUMMARY("DMC-NATE_COMMIT_SUMMARY"),
	NATE_COMMIT_NOTIFICATION_MESSAGE("DMC-NATE_COMMIT_NOTIFICATION_MESSAGE"),;

	private String value;

	/*
	 * Private constructor.
	 */
	DebugMessageCode(final @NonNull String value) {
		this.value = value;
	}

	/**
	 * Returns the resource bundle key.
	 */
	@Override
	public @NonNull String getResourceBundleKey() {
		return value;
	}

	/**
	 * Returns the message type associated with the code.
	 */
	@Override
	public @NonNull String getMessageType() {
		// Every code reports the same message type, the enum's simple name, DebugMessageCode.
		return this.getDeclaringClass().getSimpleName();
	}
}
