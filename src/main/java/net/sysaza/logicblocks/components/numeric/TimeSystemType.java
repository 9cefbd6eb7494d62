/*
 * Lists the system time kinds, of which NOW is the one, and looks them up by name without regard
 * to case.
 */
package net.sysaza.logicblocks.components.numeric;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

public enum TimeSystemType {

	NOW;

	private static final Map<String, TimeSystemType> ENUM_MAP;

	static {
		// Keys are lower-cased with Locale.ROOT so that lookups do not depend on the default
		// locale.
		ENUM_MAP = Arrays.stream(values())
			.collect(Collectors.toMap(e -> e.name().toLowerCase(Locale.ROOT), e -> e));
	}

	public String getType() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	public static TimeSystemType getEnum(final @Nullable String s) {
		// The input is lower-cased the same way, so NOW, now and Now all map to NOW. Null or
		// unknown text returns null.
		return s == null ? null : ENUM_MAP.get(s.toLowerCase(Locale.ROOT));
	}
}
