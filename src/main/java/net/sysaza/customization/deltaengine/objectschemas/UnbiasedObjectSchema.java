package net.sysaza.customization.deltaengine.objectschemas;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Treats all object items as existing in the schema, e.g. looks only at field
 * content, not whether exists in schema or not.
 *
 */
public final class UnbiasedObjectSchema implements ObjectSchema {

	@Override
	public boolean contains(@NonNull String field) {
		// Every field counts as present, so comparison looks only at the field values.
		return true;
	}

	@Override
	public boolean contains(@Nullable String subtable, @NonNull String field) {
		return true;
	}

	@Override
	public Set<String> getTranslatableFields() {
		return new HashSet<String>();
	}
}
