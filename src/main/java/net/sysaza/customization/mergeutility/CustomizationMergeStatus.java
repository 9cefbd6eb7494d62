/*
 * Lists the states of a merge run, each paired with the display text that toString returns, and
 * renders any state as colored HTML for notifications.
 */
package net.sysaza.customization.mergeutility;

public enum CustomizationMergeStatus {

	UNINITIALIZED("Uninitialized"),
	PROCESSING("Processing"),
	SUCCESS("Success"),
	WITH_ERRORS("WithErrors"),
	FAILED("Failed"),
	TERMINATED("Stopped");

	private String value;

	CustomizationMergeStatus(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	public String toFormattedString() {
		return toFormattedString(this);
	}

	/**
	 * Wraps the display text in a font tag whose color variable is danger for FAILED, info for
	 * PROCESSING, success for SUCCESS, and warning for WITH_ERRORS and TERMINATED. UNINITIALIZED
	 * falls through to the default text.
	 */
	public static String toFormattedString(CustomizationMergeStatus status) {
		switch (status) {
		case FAILED:
			return "<font style='color: var(--nw-color-danger)'>" + status + "</font>";
		case PROCESSING:
			return "<font style='color: var(--nw-color-info)'>" + status + "</font>";
		case SUCCESS:
			return "<font style='color: var(--nw-color-success)'>" + status + "</font>";
		case WITH_ERRORS:
		case TERMINATED:
			return "<font style='color: var(--nw-color-warning)'>" + status + "</font>";
		default:
			return "Invalid Merge Status";
		}
	}

}
