/*
 * Implements ObjectSchema so that every field lookup, with or without a subtable, answers that the
 * field is absent.
 */
package net.sysaza.customization.deltaengine.objectschemas;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Treats all object items as not existing in the schema.
 */
public final class BiasedObjectSchema implements ObjectSchema {

	@Override
	public boolean contains(@NonNull String field) {
		return false;
	}

	@Override
	public boolean contains(@Nullable String subtable, @NonNull String field) {
		return false;
	}

	@Override
	public Set<String> getTranslatableFields() {
		// Each call returns a new empty set, so no field is treated as translatable.
		return new HashSet<String>();
	}

}
