/*
 * Read-only result describing how one customization pattern restricts a table. It records whether
 * the table is fully locked and whether subtable rows are locked. It also holds the UI hints to
 * apply and the subtables, locked and unlocked field names and modifiable subtable records.
 * Instances are assembled through the nested Builder, which the pattern builder fills step by step
 * and the handler uses for bare full-lock results.
 */
package net.sysaza.customization.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.InterfaceHints;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CustomizationPatternInfo {

	private final boolean fullLock;
	private final boolean subTableRowLock;
	private final List<InterfaceHints> hints;
	private final Set<String> subtables;
	private final Set<String> lockedFields;
	private final Set<String> unlockedFields;
	private final Map<String, Document> modifiableSubTables;

	/**
	 * Collects values before build. The sets drop duplicate names, while the hint list keeps both
	 * order and repeats. Both flags start false, so an info built with no setters is neither fully
	 * locked nor row locked.
	 */
	static final class Builder {
		private final List<InterfaceHints> hints = new ArrayList<>();
		private final Set<String> subtables = new HashSet<>();
		private final Set<String> lockedFields = new HashSet<>();
		private final Set<String> unlockedFields = new HashSet<>();
		private final Map<String, Document> modifiableSubTables = new HashMap<>();

		private boolean fullLock = false;
		private boolean subTableRowLock = false;

		Builder setFullLock(final boolean fullLock) {
			this.fullLock = fullLock;
			return this;
		}

		Builder addHints(final List<InterfaceHints> hints) {
			this.hints.addAll(hints);
			return this;
		}

		Builder addHint(final InterfaceHints hint) {
			hints.add(hint);
			return this;
		}

		Builder addSubtable(final String subtable) {
			subtables.add(subtable);
			return this;
		}

		Builder addSubtables(final Collection<String> subtables) {
			this.subtables.addAll(subtables);
			return this;
		}

		/**
		 * Uses putAll, so a later record for the same subtable name replaces an earlier one.
		 */
		Builder addModifiableSubtables(final Map<String, Document> modifiableSubTables) {
			this.modifiableSubTables.putAll(modifiableSubTables);
			return this;
		}

		Builder addUnlockedField(final String field) {
			unlockedFields.add(field);
			return this;
		}

		Builder addUnlockedFields(final Collection<String> fields) {
			unlockedFields.addAll(fields);
			return this;
		}

		Builder addLockedField(final String field) {
			lockedFields.add(field);
			return this;
		}

		Builder addLockedFields(final Collection<String> fields) {
			lockedFields.addAll(fields);
			return this;
		}

		Builder setSubTableRowLock(final boolean subTableRowLock) {
			this.subTableRowLock = subTableRowLock;
			return this;
		}

		public CustomizationPatternInfo build() {
			return new CustomizationPatternInfo(this);
		}
	}

	/**
	 * The unmodifiable views wrap the builder's own collections rather than copies. A builder must
	 * not be changed after build, or the built info changes with it.
	 */
	private CustomizationPatternInfo(@NonNull final Builder builder) {
		this.fullLock = builder.fullLock;
		this.subTableRowLock = builder.subTableRowLock;
		this.hints = Collections.unmodifiableList(builder.hints);
		this.subtables = Collections.unmodifiableSet(builder.subtables);
		this.lockedFields = Collections.unmodifiableSet(builder.lockedFields);
		this.unlockedFields = Collections.unmodifiableSet(builder.unlockedFields);
		this.modifiableSubTables = Collections.unmodifiableMap(builder.modifiableSubTables);
	}

	public boolean isFullLock() {
		return fullLock;
	}

	public List<InterfaceHints> getHints() {
		return hints;
	}

	/**
	 * When built by the pattern builder, this set includes the system-info field names.
	 */
	public Set<String> getLockedFields() {
		return lockedFields;
	}

	public Set<String> getUnlockedFields() {
		return unlockedFields;
	}

	public Set<String> getSubtables() {
		return subtables;
	}

	public Map<String, Document> getModifiableSubTables() {
		return modifiableSubTables;
	}

	public boolean isSubTableRowLock() {
		return subTableRowLock;
	}
}
