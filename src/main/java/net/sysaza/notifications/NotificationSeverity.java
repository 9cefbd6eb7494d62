/*
 * Four severity levels, each with a display label that toString returns.
 */
package net.sysaza.notifications;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.StringUtils;

public enum NotificationSeverity {
	INFO("Info"),
	SUCCESS("Success"),
	WARNING("Warning"),
	FAILED("Failed");

	private final String value;

	NotificationSeverity(String value) {
		this.value = value;
	}

	public String getLabel() {
		return value;
	}

	@Override
	@NwDataEnumValueFrom
	public String toString() {
		return value;
	}

	@NwDataEnumValueOf
	public static NotificationSeverity fromString(String status) {
		// Null and empty input both count as SUCCESS.
		if (StringUtils.isEmpty(status)) {
			return SUCCESS;
		}
		final String statusLower = status.toLowerCase();
		// Order matters: failure words are checked first, so "warning: error" gives FAILED, and
		// "interrupted" also gives FAILED because it contains err; text with none of the
		// fragments, such as "ok", falls through to SUCCESS.
		if (statusLower.contains("fail") || statusLower.contains("err") || statusLower.contains("bad")) {
			return FAILED;
		}
		if (statusLower.contains("warn")) {
			return WARNING;
		}
		if (statusLower.contains("info") || statusLower.contains("pend")) {
			return INFO;
		}
		return SUCCESS;
	}
}
