/*
 * Transport types for notifications, each with a label that serves as its text form and as its key
 * in a reverse lookup map.
 */
package net.sysaza.notifications;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum NotificationTransportType {
	BELL("Bell"),
	EMAIL("Email"),
	SMS("SMS");

	/**
	 * Built once at class initialization; toUnmodifiableMap would throw if two labels matched.
	 */
	private static final Map<String, NotificationTransportType> valueMap = Stream.of(values())
			.collect(
					Collectors.toUnmodifiableMap(
							enumValue -> enumValue.listLookupValue,
							enumValue -> enumValue
					)
			);

	private final String listLookupValue;

	NotificationTransportType(String label) {
		this.listLookupValue = label;
	}

	public String getLabel() {
		return listLookupValue;
	}

	@Override
	@NwDataEnumValueFrom
	public String toString() {
		return listLookupValue;
	}

	@NwDataEnumValueOf
	public static NotificationTransportType fromValue(String value) {
		// The null check matters because this map's get throws NullPointerException for a null
		// key; lookups are case-sensitive, so "Email" gives EMAIL but "email" gives null.
		return value == null ? null : valueMap.get(value);
	}
}
