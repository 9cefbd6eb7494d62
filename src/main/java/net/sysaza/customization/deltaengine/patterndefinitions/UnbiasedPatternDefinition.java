/*
 * Implements PatternDefinition by returning true from every check, so any field in any subtable,
 * including a null or empty subtable, is allowed, and every subtable accepts additions and
 * deletes.
 */
package net.sysaza.customization.deltaengine.patterndefinitions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unlocks everything in the document for modifications
 */
public final class UnbiasedPatternDefinition implements PatternDefinition {
	@Override
	public boolean isAllowed(@Nullable String subtable, @NonNull String field) {
		return true;
	}

	@Override
	public boolean allowAdditions(String subtable) {
		return true;
	}

	@Override
	public boolean allowDeletes(String subtable) {
		return true;
	}
}
