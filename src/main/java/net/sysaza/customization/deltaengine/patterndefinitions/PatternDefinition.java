package net.sysaza.customization.deltaengine.patterndefinitions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Decides which changes a customization may make to a document: field edits at top level or within
 * a subtable, and row additions or deletions per subtable.
 */
public interface PatternDefinition {
	/**
	 * Checks if the subtable and field combination submitted is allowed
	 * 
	 * @param subtable
	 *            Subtable to check
	 * @param field
	 *            Field to check
	 * @return True if allowed, else false
	 */
	public boolean isAllowed(@Nullable String subtable, @NonNull String field);

	/**
	 * Checks if the subtable allows additions
	 *
	 * @param subtable
	 *            Subtable to check
	 * @return True if addition allowed
	 */
	public boolean allowAdditions(String subtable);

	/**
	 * Checks if the subtable can handle deletions
	 *
	 * @param subtable
	 *            Subtable to check
	 * @return True if deletions allowed
	 */
	public boolean allowDeletes(String subtable);
}
