/*
 * Holds the parsed customization patterns of one table, keyed by pattern name, together with the
 * table's default pattern name and whether the whole table is locked. The handler caches one
 * instance per table and resolves a document's pattern through getPattern.
 */
package net.sysaza.customization.pattern;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwDocumentUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class CustomizationPatternData {

	@NonNull
	private final Map<String, CustomizationPatternInfo> patterns;
	private final String defaultPattern;
	private final boolean fullLock;

	CustomizationPatternData(final boolean fullLock, final String defaultPattern, @NonNull final Map<String, CustomizationPatternInfo> patterns) {
		this.fullLock = fullLock;
		this.defaultPattern = defaultPattern;
		this.patterns = patterns;
	}

	public boolean isFullLock() {
		return fullLock;
	}

	public CustomizationPatternInfo getPattern(String pattern) {
		if (StringUtils.isEmpty(pattern)) {
			pattern = defaultPattern;
		}

		CustomizationPatternInfo info = patterns.get(pattern);

		// An empty name falls back to the default pattern. If that default is null or names no
		// parsed pattern, a fresh info is returned that carries only a DisableApp hint on
		// DisableApplication.
		if (pattern != null && info != null) {
			return info;
		}

		final InterfaceHints hint = new InterfaceHints.Builder().setField("DisableApplication").addHintType("DisableApp").build();
		info = new CustomizationPatternInfo.Builder().addHint(hint).build();

		return info;
	}

	/**
	 * Without a Fields document every field is locked. With DefaultFieldState Unlocked only the
	 * LockedFields are locked. Otherwise all fields except the UnlockedFields are locked, e.g.
	 * fields [A, B, C] with UnlockedFields [B] give [A, C].
	 */
	static List<String> determineLockedFields(@NonNull final Document doc, final List<String> allFields) {

		final Document fields = doc.getDocument("Fields");

		if (fields == null) {
			return allFields;
		}

		final String defaultFieldState = doc.getString("DefaultFieldState");
		if (StringUtils.equals(defaultFieldState, "Unlocked")) {
			return NwDocumentUtils.safeTypeList(fields.getList("LockedFields"), String.class);
		}

		final List<String> unlockedFields = NwDocumentUtils.safeTypeList(fields.getList("UnlockedFields"), String.class);
		if (!unlockedFields.isEmpty()) {
			return allFields.stream().filter(field -> !unlockedFields.contains(field)).collect(Collectors.toList());
		}

		return allFields;
	}

}
